/*
 * Callback contract for a native mediation adapter's events. Every method receives the adapter;
 * onAdFailedToLoad adds an int error code, onAdLoadedWithDetails and onAdImpression add a
 * NativeCustomTemplateAd (the impression call also a string), and onContentAdLoaded adds a
 * NativeAdBase such as ContentAd or AppInstallAd.
 */
package app.ui;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public interface NativeAdapterListener {

    void onAdClicked(MediationNativeAdapter nativeAdapter);

    void onAdClosed(MediationNativeAdapter nativeAdapter);

    void onAdFailedToLoad(MediationNativeAdapter nativeAdapter, int errorCode);

    void onAdImpression(MediationNativeAdapter nativeAdapter, NativeCustomTemplateAd contentAdDetails, String text);

    void onAdLeftApplication(MediationNativeAdapter nativeAdapter);

    void onAdLoaded(MediationNativeAdapter nativeAdapter);

    void onAdLoadedWithDetails(MediationNativeAdapter nativeAdapter, NativeCustomTemplateAd contentAdDetails);

    void onAdOpened(MediationNativeAdapter nativeAdapter);

    void onContentAdLoaded(MediationNativeAdapter mediationNativeAdapter, NativeAdBase nativeAd);
}
