/*
 * Stand-in for Google Play services ads (AdMob): AdListener, told about an ad's load, failure, impression, click, open and close. The
 * code overrides the failure under three names (onAdFailedToLoad, onFailed, onAdFailed) and the
 * load under two (onAdLoaded, onLoaded): the stand-in ads report onAdFailedToLoad, which hands it
 * on to the other two names.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
        onFailed(errorCode);
        onAdFailed(errorCode);
    }

    public void onFailed(int errorCode) {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdLoaded() {
        onLoaded();
    }

    public void onLoaded() {
    }

    public void onAdImpression() {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
        onShown();
    }

    public void onShown() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
