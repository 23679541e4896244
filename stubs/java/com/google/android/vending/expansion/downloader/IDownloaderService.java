package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the Play expansion-file library's IDownloaderService: the requests a client sends to
 * the download service (DownloaderServiceMarshaller.CreateProxy gives one).
 */
public interface IDownloaderService {
    /** From now on the service reports to this client messenger, starting with its current state. */
    void onClientUpdated(Messenger clientMessenger);

    void setDownloadFlags(int flags);
}
