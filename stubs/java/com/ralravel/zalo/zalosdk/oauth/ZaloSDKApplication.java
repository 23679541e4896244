/*
 * Stand-in for the Zalo sign-in SDK's application hook: it only hands the application to ZaloSDK.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Application;

public class ZaloSDKApplication {
    public static void wrap(Application application) {
        ZaloSDK.Instance.mContext = application;
    }
}
