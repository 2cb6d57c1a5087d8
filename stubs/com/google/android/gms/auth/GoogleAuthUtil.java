/*
 * Stand-in for Google Play services auth: GoogleAuthUtil. No Google account is signed in here, so
 * getToken refuses, unless a test has set a token for that account and scope.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    private static final ConcurrentHashMap<String, String> testTokens = new ConcurrentHashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String token = accountName == null ? null : testTokens.get(accountName + "\n" + scope);
        if (token == null) throw new GoogleAuthException("No Google account is signed in");
        return token;
    }

    /** For tests only: the token getToken gives for this account and scope. */
    public static void setTokenForTest(String accountName, String scope, String token) {
        testTokens.put(accountName + "\n" + scope, token);
    }
}
