/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style report): LocationData, a rounded location. */
package app.ui;

public class LocationData {
    public float latitude;
    public float longitude;
    public float accuracy;
}
