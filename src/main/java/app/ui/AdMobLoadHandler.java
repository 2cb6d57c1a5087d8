package app.ui;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;

/**
 * Turns the two AdMob native callbacks (the ad listener of the loader and the native listener)
 * into one set of events for a native ad request: failed, loaded (with the loader that got it) and
 * shown (opened).
 */
public abstract class AdMobLoadHandler {

    private NativeAd lastAd;

    private final AdMobNativeListener loadListener = new AdMobNativeListener() {
        @Override
        public void onAdLoaded(NativeAd ad, AdLoader loader) {
            lastAd = ad;
            AdMobLoadHandler.this.onAdLoaded(ad, loader);
        }
    };

    private final AdListener eventListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            onAdFailed(errorCode);
        }

        @Override
        public void onAdOpened() {
            if (lastAd != null) {
                onAdShown(lastAd);
            }
        }
    };

    public abstract void onAdFailed(int errorCode);

    public abstract void onAdLoaded(NativeAd ad, AdLoader loader);

    public abstract void onAdShown(NativeAd ad);

    /** The native listener to give the loader. */
    public AdMobNativeListener getLoadListener() {
        return loadListener;
    }

    /** The ad listener to give the loader. */
    public AdListener getEventListener() {
        return eventListener;
    }
}
