/*
 * Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style ads):
 * NativeAdBinder, which binds a fetched native ad's assets to it. The stand-in network serves no
 * ad and so no assets: the ad keeps the assets it has.
 */
package app.ui;

public final class NativeAdBinder {
    private NativeAdBinder() {
    }

    public static void bind(FlurryNativeAd ad) {
    }
}
