/*
 * Stand-in for the Zalo sign-in SDK, which cannot be had here: only the member the app calls. It
 * signs nobody in; its device id is a random id kept for this install once ZaloSDKApplication.wrap
 * has run, and before that it throws, as an SDK that was never set up would.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public enum ZaloSDK {
    Instance;

    private static final String PREFS = "zalosdk_stand_in";
    private static final String KEY_DEVICE_ID = "device_id";

    Context mContext;

    public synchronized String getDeviceId() {
        if (mContext == null) {
            throw new IllegalStateException("ZaloSDKApplication.wrap has not run");
        }
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
