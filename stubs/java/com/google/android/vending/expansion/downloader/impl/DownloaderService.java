package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Stand-in for the Play expansion-file library's DownloaderService, the base of an app's download
 * service. Once started, it asks the licence check (the stand-in LicenseChecker, which always
 * refuses) with the app's public key, and so ends in STATE_FAILED_UNLICENSED without downloading.
 * A client that binds and sends its messenger (IDownloaderService.onClientUpdated) is told the
 * current state at once, and every later one.
 */
public abstract class DownloaderService extends Service {
    private int mState;
    private Messenger mClientMessenger;
    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClientMessenger = msg.replyTo;
                reportState();
            }
        }
    });

    /** The app's licensing public key (Base64), which the licence check is asked with. */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new LicenseChecker(getPublicKey()).checkAccess(() -> {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            // Bound clients keep the service, and its state, until they unbind.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    private void setState(int state) {
        mState = state;
        reportState();
    }

    private void reportState() {
        if (mClientMessenger == null || mState == 0) {
            return;
        }
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
