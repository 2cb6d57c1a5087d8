/*
 * Stand-in for Google Play services (common): GooglePlayServicesUtil. Play services are not
 * installed here, so every check answers SERVICE_MISSING, unless a test sets another answer.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private static volatile int availability = ConnectionResult.SERVICE_MISSING;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    /** SERVICE_MISSING, VERSION_UPDATE_REQUIRED, DISABLED and INVALID are the user's to fix. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    /** No Play Store here to install or update Play services from: there is no dialog. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }

    /** For tests only: what the availability check answers from now on. */
    public static void setAvailabilityForTest(int result) {
        availability = result;
    }
}
