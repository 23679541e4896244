package com.obleto;

import android.content.Context;

/**
 * One logged action of this app. The no-argument constructor is used when rebuilding entries from
 * database rows; the other one stamps the app's version and the current time.
 */
class StatLog {
    long id;
    String action;
    String versionName;
    int versionCode;
    long time;
    boolean actionResult;

    StatLog() {}

    StatLog(Context context, String action) {
        this.action = action;
        versionName = LoggerUtils.getVersionName(context, context.getPackageName());
        versionCode = LoggerUtils.getVersionCode(context, context.getPackageName());
        time = System.currentTimeMillis();
    }
}
