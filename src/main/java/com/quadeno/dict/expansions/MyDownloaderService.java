package com.quadeno.dict.expansions;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the main expansion file (the dictionary pack) that SplashActivity waits for.
 */
public class MyDownloaderService extends DownloaderService {
    /**
     * The app's Play licensing public key, returned as-is by getPublicKey.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_LICENSE_PUBLIC_KEY";

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }
}
