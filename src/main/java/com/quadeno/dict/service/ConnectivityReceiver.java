/*
 * Reacts to network-change broadcasts by starting the next queued dictionary download once Wi-Fi
 * is connected. It reads the networkInfo extra, and it checks DownloadDictService only when that
 * network is connected and the Wi-Fi network also reports connected.
 */
package com.quadeno.dict.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quadeno.dict.controller.Controller;
import com.quadeno.dict.util.Util;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        NetworkInfo info = intent.getParcelableExtra("networkInfo");
        if (info != null) {

            if (info.isConnected()) {
                Log.d("onReceive", "Network connectivity change");
                if (intent.getExtras() != null) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (ni != null && ni.isConnected()) {
                        // start the next queued dictionary download once on wifi
                        if (!DownloadDictService.isWorking() && !Util.queueDicts.isEmpty()) {
                            // One item per broadcast: the head of Util.queueDicts is recorded as
                            // the current download and started with the main activity from
                            // Controller and its id, then removed from the queue; nothing happens
                            // while a download is running.
                            DownloadDictService.mDownloadingDictItem = Util.queueDicts.get(0);
                            DownloadDictService.startDownload(Controller.getInstance().getMainActivity(), Util.queueDicts.get(0).getId());
                            Util.queueDicts.remove(0);
                        }
                    }
                }
            }
        }
    }
}
