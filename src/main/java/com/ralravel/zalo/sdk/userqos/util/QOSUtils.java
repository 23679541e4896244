/*
 * Static helpers that report the device's platform, model, OS release, connection type and
 * operator code, turn result maps and lists into org.json values, and search an int array.
 */
package com.ralravel.zalo.sdk.userqos.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device facts sent with every request, and the JSON form of result maps.
 */
public class QOSUtils {

    public static String getPlatform() {
        return "android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /** "wifi", "mobile", "other", or "none" without a connected network. */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no network, so the result is "none" rather
        // than an exception.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only the active network's type counts; any type other than wifi or mobile gives "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    /** MCC+MNC of the registered operator, "" when there is none. */
    public static String getMobileNetworkCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm == null ? null : tm.getNetworkOperator();
        // getNetworkOperator may give null, which becomes "" so callers always get a string.
        return code == null ? "" : code;
    }

    /** Maps and lists inside become JSON objects and arrays too. */
    public static JSONObject toJSONObject(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /**
     * Same name as the map version but returns a JSON array, one object per map.
     */
    public static JSONArray toJSONObject(List<? extends Map<String, Object>> list) {
        return new JSONArray(list);
    }

    /**
     * Linear scan giving the first matching index, or -1 for no match or a null array; e.g. {200,
     * 404} with 404 gives 1.
     */
    public static int indexOf(int[] values, int value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }
}
