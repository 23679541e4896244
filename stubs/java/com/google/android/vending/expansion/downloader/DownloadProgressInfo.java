package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the Play expansion-file library's DownloadProgressInfo: how far a download has got,
 * in bytes. The stand-in service never downloads (its licence check refuses), so none is sent.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
