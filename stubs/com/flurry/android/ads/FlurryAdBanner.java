/*
 * Stand-in for the Flurry SDK (ads): FlurryAdBanner. The stand-in network has no ads: fetchAd reports a FETCH error
 * (no fill) through the listener's onError, on the main thread, and nothing is shown.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class FlurryAdBanner {
    /** The error code the stand-in reports: no ad for this ad space. */
    public static final int NO_FILL = 2;

    private FlurryAdBannerListener listener;
    private boolean destroyed;

    public FlurryAdBanner(Context context, ViewGroup container, String adSpace) {
    }

    public void setListener(FlurryAdBannerListener listener) {
        this.listener = listener;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) listener.onError(FlurryAdBanner.this, FlurryAdErrorType.FETCH, NO_FILL);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
