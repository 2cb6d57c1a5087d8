/*
 * Stand-in for the Facebook SDK: AccessToken. There is no Facebook account here: the current token is the one the app
 * itself sets (from its stored token) or a test sets; refreshing asks no server.
 */
package com.facebook;

import java.util.Collection;
import java.util.Date;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final Date expires;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, AccessTokenSource source, Date expirationTime,
                       Date lastRefreshTime) {
        this.token = accessToken;
        this.expires = expirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** No Facebook server to refresh against: the current token stays as it is. */
    public static void refreshCurrentAccessTokenAsync() {
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }
}
