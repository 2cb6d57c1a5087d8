/*
 * Callback contract for a banner mediation adapter's events; every method receives the adapter,
 * and the failure and app-event calls also carry an int error code or a name and data string.
 */
package app.ui;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

public interface BannerAdapterListener {

    void onAdClicked(MediationBannerAdapter bannerAdapter);

    void onAdClosed(MediationBannerAdapter bannerAdapter);

    void onAdFailedToLoad(MediationBannerAdapter bannerAdapter, int errorCode);

    void onAdLeftApplication(MediationBannerAdapter bannerAdapter);

    void onAdLoaded(MediationBannerAdapter bannerAdapter);

    void onAdOpened(MediationBannerAdapter bannerAdapter);

    void onAppEvent(MediationBannerAdapter bannerAdapter, String name, String data);
}
