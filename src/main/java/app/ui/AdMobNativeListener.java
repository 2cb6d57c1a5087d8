package app.ui;

/**
 * Logs loaded AdMob content and app install ads and forwards them to onAdLoaded.
 */
public abstract class AdMobNativeListener
        implements AdMobContentAd.ContentAdListener, AdMobAppInstallAd.AppInstallAdListener {

    /**
     * Null until setListener is called. onAdLoaded receives whatever value is set when the ad
     * loads.
     */
    private AdNetwork2 listener;

    @Override
    public void onContentAdLoaded(AdMobContentAd contentAd) {
        AdLogger.logInfo("Loaded new AdMob NativeContentAd " + AdLogger.simpleName(contentAd));
        onAdLoaded(contentAd, listener);
    }

    @Override
    public void onAppInstallAdLoaded(AdMobAppInstallAd appInstallAd) {
        AdLogger.logInfo("Loaded new AdMob NativeAppInstallAd " + AdLogger.simpleName(appInstallAd));
        onAdLoaded(appInstallAd, listener);
    }

    public void setListener(AdNetwork2 listener) {
        this.listener = listener;
    }

    public abstract void onAdLoaded(AdMobAd ad, AdNetwork2 listener);
}
