/*
 * Thin wrappers over android.util.Log that fix the tag and pass messages through String.valueOf,
 * so a null message logs as "null".
 */
package com.ralravel.zalo.sdk.userqos.util;

/**
 * The library's logcat output, under one tag.
 */
public class Log {
    private static final String TAG = "ZaloUserQos";

    public static void v(String msg) {
        android.util.Log.v(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    /**
     * The only method that takes the caller's own tag.
     */
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        android.util.Log.e(TAG, String.valueOf(e), e);
    }
}
