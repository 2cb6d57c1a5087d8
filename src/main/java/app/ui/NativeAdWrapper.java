package app.ui;

/**
 * Holds the native ad it was made for, once the ad is fetched.
 */
public class NativeAdWrapper {
    public final NativeAd2 ad;

    public NativeAdWrapper(NativeAd2 ad) {
        this.ad = ad;
    }
}
