/*
 * Callback contract for an interstitial mediation adapter's six events; every method receives the
 * adapter, and the load failure also gets an int error code.
 */
package app.ui;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

public interface InterstitialAdapterListener {

    void onAdClicked(MediationInterstitialAdapter interstitialAdapter);

    void onAdClosed(MediationInterstitialAdapter interstitialAdapter);

    void onAdFailedToLoad(MediationInterstitialAdapter interstitialAdapter, int errorCode);

    void onAdLeftApplication(MediationInterstitialAdapter interstitialAdapter);

    void onAdLoaded(MediationInterstitialAdapter interstitialAdapter);

    void onAdOpened(MediationInterstitialAdapter interstitialAdapter);
}
