package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the Play expansion-file library's IStub: the client's end of the connection to the
 * download service (DownloaderClientMarshaller.CreateStub gives one).
 */
public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
