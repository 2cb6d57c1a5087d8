/*
 * Receives AdMob native content ads and app install ads as they load. It logs each one with its
 * short name and hands both kinds to the single abstract onAdLoaded, together with the AdLoader
 * stored through setListener. setListener has to run before loads arrive for a loader to be passed
 * on.
 */
package app.ui;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Logs loaded AdMob content and app install ads and forwards them to onAdLoaded.
 */
public abstract class AdMobNativeListener
        implements NativeContentAd.ContentAdListener, NativeAppInstallAd.AppInstallAdListener {

    /**
     * Null until setListener is called; whatever it holds is passed along with every loaded ad.
     */
    private AdLoader listener;

    @Override
    public void onContentAdLoaded(NativeContentAd contentAd) {
        AdLogger.logInfo("Loaded new AdMob NativeContentAd " + AdLogger.simpleName(contentAd));
        onAdLoaded(contentAd, listener);
    }

    @Override
    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
        AdLogger.logInfo("Loaded new AdMob NativeAppInstallAd " + AdLogger.simpleName(appInstallAd));
        onAdLoaded(appInstallAd, listener);
    }

    public void setListener(AdLoader listener) {
        this.listener = listener;
    }

    /**
     * One entry point for both ad kinds, so subclasses check the NativeAd subtype themselves if
     * they need it.
     */
    public abstract void onAdLoaded(NativeAd ad, AdLoader listener);
}
