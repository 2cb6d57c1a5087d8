/*
 * Callbacks for ad load, load failure and ad request events, each tagged with its network.
 */
package app.ui;

public interface AdEventListener {
    void onAdLoaded(UnifiedNativeAd nativeAd);

    void onAdFailed(AdNetwork network, String errorMessage);

    void onAdRequested(AdNetwork network, String adId);
}
