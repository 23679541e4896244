/*
 * Helpers for looking up package versions, closing cursors quietly and reading the SDK device id.
 * Each returns a fallback value instead of throwing.
 */
package com.obleto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

class LoggerUtils {
    static String getVersionName(Context context, String packageName) {
        try {
            final StringBuilder builder = new StringBuilder();
            // Appending through the builder turns a null versionName into the text "null". Null is
            // returned only when the package is not found.
            return builder.append("").append(context.getPackageManager().getPackageInfo(packageName, 0).versionName).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 signals that the package was not found.
            return 0;
        }
    }

    static void closeSilently(Cursor c) {
        if (c == null) {
            return;
        }
        // Close errors are swallowed so cleanup after a query never throws.
        try {
            c.close();
        } catch (Exception e) {

        }
    }

    public static String getZaloSDKID() {
        try {
            // Any exception from the SDK yields the fixed fallback string instead of failing the
            // upload.
            return ZaloSDK.Instance.getDeviceId();
        }catch (Exception e){
            // fallback value while the SDK device id is unavailable
            return "-1441";
        }
    }
}
