/*
 * Public entry point. setEndPoint stores the upload URL, log saves an action locally, and test
 * inserts two actions and uploads them immediately without the schedule check.
 */
package com.obleto;

import android.content.Context;
import android.util.Log;

public class ActionLogger {
    public static void setEndPoint(String baseUrl) {
        ActionLogPusher.sBaseUrl = baseUrl;
    }

    public static void log(Context context, String s) {
        // Throws before inserting if no endpoint has been set.
        ActionLogPusher.assertSetup();

        LogDb.getInstance(context).insert(new ActionLog(context, s));
        Log.e("ActionLog", s);
    }

    public static void test(Context context, String s1, String s2) {
        LogDb.getInstance(context).insert(new ActionLog(context, s1));
        LogDb.getInstance(context).insert(new ActionLog(context, s2));
        new ActionLogPusher().run(context);
    }
}
