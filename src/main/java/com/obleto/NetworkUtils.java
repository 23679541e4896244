/*
 * Reports whether the device is connected over Wi-Fi, using ConnectivityManager's info for the
 * Wi-Fi network type.
 */
package com.obleto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkUtils {
    static boolean isWifiConnected(Context context) {
        final ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without Wi-Fi has no info for it.
        final NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A Wi-Fi network that is only connecting or is disconnected gives false.
        return info != null && info.isConnected();
    }
}
