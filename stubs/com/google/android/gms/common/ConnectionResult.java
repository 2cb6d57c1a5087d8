/*
 * Stand-in for Google Play services (common): ConnectionResult, the outcome of a failed
 * GoogleApiClient connection. Play services are not on this device, so the stand-in client reports
 * SERVICE_MISSING through it, with no resolution to start.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public PendingIntent getResolution() {
        return null;
    }

    public boolean hasResolution() {
        return false;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
