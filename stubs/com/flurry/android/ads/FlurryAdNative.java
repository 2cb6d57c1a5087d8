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
    private AdListener listener;
    private boolean destroyed;

    public FlurryAdNative(Context context, String adSpace) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) listener.onAdError(FlurryAdNative.this, FlurryAdErrorType.FETCH, FlurryAdBanner.NO_FILL);
            }
        });
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return null;
    }

    public void setTrackingView(View view) {
    }

    public void removeTrackingView() {
    }

    public void registerView(View view) {
    }

    public void unregisterView() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
