package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licence check (Google Play Licensing). There is no licence server to ask,
 * and a licence check stays in force, so this one always refuses: the app's public key (which its
 * sources don't hold) can verify no answer, and no download is ever licensed.
 */
public class LicenseChecker {

    /** Told the answer of a licence check. */
    public interface Callback {
        void dontAllow();
    }

    public LicenseChecker(String publicKey) {
    }

    public void checkAccess(Callback callback) {
        callback.dontAllow();
    }
}
