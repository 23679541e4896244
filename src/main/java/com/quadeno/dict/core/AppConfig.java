package com.quadeno.dict.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's default SharedPreferences, the file the preference screens write.
 * Also keeps the font size of word contents, read from "preference_textSize".
 */
public class AppConfig {
    private static final String KEY_DISPLAY_LANGUAGE = "pref_display_language";
    private static final String KEY_TEXT_SIZE = "preference_textSize";

    /** Sizes of the text of word contents, stored as "s", "m", "l" and "vl". */
    public enum FontSize {
        SMALL, NORMAL, LARGE, VERY_LARGE
    }

    /** Set by the constructor, which the application calls in onCreate. */
    private static SharedPreferences sPrefs;

    private final SharedPreferences mPrefs;
    private FontSize mFontSize;
    private boolean mFontChanged;

    public AppConfig(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sPrefs = mPrefs;
        mFontSize = toFontSize(mPrefs.getString(KEY_TEXT_SIZE, "m"));
    }

    /**
     * The display language, "vi" or "en".
     */
    public static String getDisplayLanguage() {
        return sPrefs.getString(KEY_DISPLAY_LANGUAGE, "vi");
    }

    public int getIntValue(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void saveIntValue(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public long getLongValue(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void saveLongValue(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void saveBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public String getValue(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void saveValue(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public FontSize getFontSize() {
        return mFontSize;
    }

    /**
     * Sets the font size from its stored code ("s", "m", "l", "vl"; anything else is "m").
     */
    public void setFontSize(String size) {
        FontSize fontSize = toFontSize(size);
        if (fontSize != mFontSize) {
            mFontSize = fontSize;
            mFontChanged = true;
        }
    }

    /**
     * Reloads the font size from the preferences after the settings screen changed it.
     */
    public void loadFontSize(SharedPreferences prefs) {
        setFontSize(prefs.getString(KEY_TEXT_SIZE, "m"));
    }

    /**
     * True once after each change of the font size, so that a screen showing word contents
     * redraws them.
     */
    public boolean hasFontChanged() {
        boolean changed = mFontChanged;
        mFontChanged = false;
        return changed;
    }

    private static FontSize toFontSize(String size) {
        switch (size == null ? "" : size) {
            case "s":
                return FontSize.SMALL;
            case "l":
                return FontSize.LARGE;
            case "vl":
                return FontSize.VERY_LARGE;
            default:
                return FontSize.NORMAL;
        }
    }
}
