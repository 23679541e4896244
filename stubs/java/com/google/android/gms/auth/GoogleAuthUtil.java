package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for Google Play services' GoogleAuthUtil (sign-in is not rebuilt). It hands out a token
 * for a Google account ("com.google") that the AccountManager holds, whatever the scope:
 * "stand-in-token:" + the account name. The stand-in server takes exactly that as the Bearer token
 * of that account. An account the AccountManager doesn't hold gets an AuthenticatorException.
 */
public class GoogleAuthUtil {
    private static final String TOKEN_PREFIX = "stand-in-token:";

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws AuthenticatorException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + accountName;
            }
        }
        throw new AuthenticatorException("No Google account " + accountName + " on this device");
    }

    /** As getToken: the stand-in never needs the user's consent, so it posts no notification. */
    public static String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras)
            throws AuthenticatorException {
        return getToken(context, accountName, scope, extras);
    }
}
