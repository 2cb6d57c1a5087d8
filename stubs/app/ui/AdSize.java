/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries: AdSize, the screen orientation an ad is requested for. */
package app.ui;

public enum AdSize {
    UNKNOWN, PORTRAIT, LANDSCAPE
}
