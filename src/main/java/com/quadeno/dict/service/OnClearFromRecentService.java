/*
 * Watches for the app's task being removed from the recent-apps list and then stops any running
 * dictionary download before ending itself.
 */
package com.quadeno.dict.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quadeno.dict.controller.Controller;

public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ClearFromRecentService", "Service Started");
        // With START_NOT_STICKY, the system does not recreate this service after killing its
        // process until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ClearFromRecentService", "Service Destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        // Any exception from the download check or stop is caught and printed, so stopSelf still
        // runs.
        try {
            if (DownloadDictService.isDownloading()) {
                DownloadDictService.stopDownload(Controller.getInstance().getmStoreActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf();
    }
}
