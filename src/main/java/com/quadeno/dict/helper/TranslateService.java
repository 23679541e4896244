package com.quadeno.dict.helper;

import android.content.Context;

/**
 * The application's translate service, created at start and held by the application. The
 * translating itself is done by core.Translator.
 */
public class TranslateService {
    private final Context mContext;

    public TranslateService(Context context) {
        mContext = context;
    }
}
