package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the Play expansion-file library's IDownloaderClient: what an activity that follows an
 * expansion-file download is told by the download service.
 */
public interface IDownloaderClient {
    /** The licence check refused the download: the app is not licensed. */
    int STATE_FAILED_UNLICENSED = 15;

    /** The client stub is bound to the service, which takes requests at this messenger. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
