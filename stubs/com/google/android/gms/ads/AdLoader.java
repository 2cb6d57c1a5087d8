/*
 * Stand-in for Google Play services ads (AdMob): AdLoader, which loads native ads (its builder methods by the names the code uses). The
 * stand-in network has no ads: load and loadAd report ERROR_CODE_NO_FILL through the ad
 * listener's onAdFailedToLoad, on the main thread, and no ad listener is ever given an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The class name of the mediation adapter that served the last ad: none here. */
    public String getName() {
        return null;
    }

    public void load(PublisherAdRequest request) {
        reportNoFill();
    }

    public void loadAd(AdRequest request) {
        reportNoFill();
    }

    private void reportNoFill() {
        final AdListener listener = adListener;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forInstallAds(NativeAppInstallAd.AppInstallAdListener listener) {
            return this;
        }

        public Builder forContentAds(NativeContentAd.ContentAdListener listener) {
            return this;
        }

        public Builder withNativeListener(NativeAppInstallAd.AppInstallAdListener listener) {
            return this;
        }

        public Builder withListener(NativeContentAd.ContentAdListener listener) {
            return this;
        }

        public Builder loadContentAd(String templateId, NativeCustomTemplateAd.ContentAdListener listener,
                                     NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withVideoOptions(VideoOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
