/* Stand-in for Google Play services ads (AdMob): formats.NativeCustomTemplateAd (a DFP custom template ad) and its listeners. No template ad is ever loaded here. */
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {

    interface ContentAdListener {
        void onAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    void performClick(String assetName);

    void recordImpression();
}
