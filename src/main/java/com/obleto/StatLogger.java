/*
 * Entry point for stat logging: setEndPoint stores the push url, and log records an action, with
 * version and time, in LogDb for StatLogPusher to send later.
 */
package com.obleto;

import android.content.Context;

public class StatLogger {
    private static final String ACTION_OPEN_APP = "open_app";

    public static void setEndPoint(String baseUrl) {
        StatLogPusher.sBaseUrl = baseUrl;
    }

    /**
     * Fails with IllegalStateException before storing anything if no endpoint is set.
     */
    public static void log(Context context, String s) {
        StatLogPusher.assertSetup();

        LogDb.getInstance(context).insert(new StatLog(context, s));
    }

    public static void logOpenApp(Context context) {
        log(context, ACTION_OPEN_APP);
    }
}
