/*
 * Stand-in for the Flurry SDK (ads): FlurryAdNative, a native ad, told to the app's listener (app.ui.AdListener). The
 * stand-in network has no ads: fetchAd reports a FETCH error (no fill) through the listener's
 * onAdError, on the main thread, and the ad has no assets.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import app.ui.AdListener;

public class FlurryAdNative {
    private final String adSpace;
    private AdListener listener;
    private FlurryAdTargeting targeting;
    private View trackingView;
    private boolean destroyed;

    public FlurryAdNative(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** setTargeting(FlurryAdTargeting), under the name the code calls. */
    public void setConfig(FlurryAdTargeting targeting) {
        this.targeting = targeting;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) listener.onAdError(FlurryAdNative.this, FlurryAdErrorType.FETCH, FlurryAdBanner.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return null;
    }

    public void setTrackingView(View view) {
        trackingView = view;
    }

    public void removeTrackingView() {
        trackingView = null;
    }

    public void registerView(View view) {
        trackingView = view;
    }

    public void unregisterView() {
        trackingView = null;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        trackingView = null;
    }
}
