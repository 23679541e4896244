package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for the Play expansion-file library's DownloaderClientMarshaller: starts the app's
 * download service, and gives the client a stub that binds to it and passes the service's reports
 * on to the client on the main thread.
 */
public class DownloaderClientMarshaller {
    /** The expansion files are all there: nothing to download. */
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** The service was started and first asks the licence check. */
    public static final int LVL_CHECK_REQUIRED = 1;

    /** Service to client: arg1 is the new download state. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * Starts the download service. Only a download the service finished makes it unnecessary, and
     * the stand-in service finishes none (its licence check refuses), so the service is always
     * started and asks the licence check. The stand-in shows no notification, so notificationClient
     * is not used.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
        return new Stub(itf, downloaderService);
    }

    private static class Stub implements IStub {
        private final IDownloaderClient mItf;
        private final Class<?> mDownloaderServiceClass;
        private final Messenger mMessenger;
        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mItf.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
        private boolean mBound;

        Stub(IDownloaderClient itf, Class<?> downloaderServiceClass) {
            mItf = itf;
            mDownloaderServiceClass = downloaderServiceClass;
            mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        mItf.onDownloadStateChanged(msg.arg1);
                    }
                }
            });
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void connect(Context c) {
            mBound = c.bindService(new Intent(c, mDownloaderServiceClass), mConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }
    }
}
