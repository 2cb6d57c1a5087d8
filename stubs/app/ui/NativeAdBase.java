/*
 * Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style ad space / AdMob native ad mapper): NativeAdBase, the base of the native ads
 * the mediation code builds. No ad is fetched here: it is never ready.
 */
package app.ui;

import android.content.Context;

public abstract class NativeAdBase {
    protected Object adController;
    protected AdUnit adUnit;

    protected NativeAdBase() {
        this(null, null, null);
    }

    protected NativeAdBase(Context context, String adSpace, Object adController) {
        this.adController = adController;
        this.adUnit = new AdUnit(adSpace);
    }

    protected void onEvent(AdStateEvent event) {
    }

    public boolean isReady() {
        return false;
    }

    protected void prepareNativeAd() {
    }

    protected void onAppExit() {
    }
}
