/*
 * Wraps a single geographic point, with no behavior.
 */
package app.ui;

public final class LocationInfo {
    public GeoPoint geoPoint;
}
