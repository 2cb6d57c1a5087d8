/*
 * Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: LocationProvider, the
 * SDK's location source for the data it reports. The stand-in SDK reports nothing and asks no
 * location service, so requestLocation finds no location and getLastLocation answers null.
 */
package app.ui;

import android.location.Location;

public final class LocationProvider {
    /** Decimal places kept in a reported latitude, longitude and accuracy (3: about 100 m). */
    private static final int PRECISION = 3;

    private static LocationProvider instance;

    private volatile Location lastLocation;

    private LocationProvider() {
    }

    public static synchronized LocationProvider getInstance() {
        if (instance == null) instance = new LocationProvider();
        return instance;
    }

    public static int getPrecision() {
        return PRECISION;
    }

    /** The location the last request found, or null. */
    public Location getLastLocation() {
        return lastLocation;
    }

    /** No location service is asked here: the last location stays as it is (none). */
    public void requestLocation() {
    }
}
