package app.ui;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

/**
 * Native adapter events. Impressions and detailed loads carry ContentAdDetails, and
 * onContentAdLoaded passes the built NativeAdBase.
 */
public interface NativeAdapterListener {

    void onAdClicked(MediationNativeAdapter nativeAdapter);

    void onAdClosed(MediationNativeAdapter nativeAdapter);

    void onAdFailedToLoad(MediationNativeAdapter nativeAdapter, int errorCode);

    void onAdImpression(MediationNativeAdapter nativeAdapter, ContentAdDetails contentAdDetails, String text);

    void onAdLeftApplication(MediationNativeAdapter nativeAdapter);

    void onAdLoaded(MediationNativeAdapter nativeAdapter);

    void onAdLoadedWithDetails(MediationNativeAdapter nativeAdapter, ContentAdDetails contentAdDetails);

    void onAdOpened(MediationNativeAdapter nativeAdapter);

    void onContentAdLoaded(MediationNativeAdapter mediationNativeAdapter, NativeAdBase nativeAd);
}
