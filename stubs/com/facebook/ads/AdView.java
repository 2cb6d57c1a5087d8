/*
 * Stand-in for the Facebook Audience Network SDK: AdView, a banner. The stand-in network has no ads: loadAd reports NO_FILL through the
 * listener's onError, on the main thread, and the view stays empty.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) listener.onError(AdView.this, AdError.NO_FILL);
            }
        });
    }

    public void disableAutoRefresh() {
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
