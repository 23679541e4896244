package com.rmtheis.yandtran.language;

/**
 * Stand-in for the Yandex Translate client's LanguageYandex: the languages the app translates
 * between. toString gives the language's code, as the translate service's lang=<src>-<dst> takes it.
 */
public enum LanguageYandex {
    ENGLISH("en"),
    VIETNAMESE("vi"),
    FRENCH("fr"),
    GERMAN("de"),
    CZECH("cs"),
    ITALIAN("it"),
    RUSSIAN("ru"),
    SPANISH("es"),
    PORTUGUESE("pt"),
    JAPANESE("ja");

    private final String mCode;

    LanguageYandex(String code) {
        mCode = code;
    }

    @Override
    public String toString() {
        return mCode;
    }
}
