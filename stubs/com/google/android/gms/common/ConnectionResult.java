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
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    /** hasResolution(), under the name the code calls. */
    public boolean ˋ() {
        return errorCode != SUCCESS && resolution != null;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
