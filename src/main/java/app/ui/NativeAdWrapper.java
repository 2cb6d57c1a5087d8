package app.ui;

/**
 * Holds the native ad it was made for, once the ad is fetched.
 */
public class NativeAdWrapper {
    public final FlurryNativeAd ad;

    public NativeAdWrapper(FlurryNativeAd ad) {
        this.ad = ad;
    }
}
