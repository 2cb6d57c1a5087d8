/*
 * Mutable holder for a latitude and longitude pair with its accuracy.
 */
package app.ui;

public final class GeoPoint {
    public double latitude;
    public double longitude;
    public float accuracy;
}
