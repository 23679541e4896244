package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the Play expansion-file library's DownloaderServiceMarshaller: a client's proxy that
 * sends its requests to the download service's messenger.
 */
public class DownloaderServiceMarshaller {
    /** Client to service: replyTo is the messenger to report to. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new Proxy(msg);
    }

    private static class Proxy implements IDownloaderService {
        private final Messenger mMessenger;

        Proxy(Messenger msg) {
            mMessenger = msg;
        }

        @Override
        public void onClientUpdated(Messenger clientMessenger) {
            Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
            m.replyTo = clientMessenger;
            try {
                mMessenger.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /** The stand-in service never downloads, so which networks it may use changes nothing. */
        @Override
        public void setDownloadFlags(int flags) {
        }
    }
}
