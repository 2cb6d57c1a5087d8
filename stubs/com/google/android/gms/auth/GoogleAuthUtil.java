/*
 * Stand-in for Google Play services auth: GoogleAuthUtil. No Google account is signed in here, so
 * getToken refuses.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("No Google account is signed in");
    }
}
