/*
 * Callbacks for a native ad load: lists of loaded or retrieved ads, a load error, or a delay
 * before retrying.
 */
package app.ui;

import com.facebook.ads.NativeAd;

import java.util.ArrayList;

public interface AdsLoadListener {
    void onAdsLoaded(ArrayList<NativeAd> ads);
    void onAdsRetrieved(ArrayList<NativeAd> ads);
    void onAdsError(com.facebook.ads.AdError adError);
    void onRetryAfter(long time);
}
