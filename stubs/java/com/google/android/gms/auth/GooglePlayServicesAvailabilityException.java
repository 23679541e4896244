package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException: sign-in failed because
 * Play services are missing, disabled or out of date (the connection status code says which). The
 * stand-in GoogleAuthUtil never throws it.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String msg, Intent intent) {
        super(msg, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
