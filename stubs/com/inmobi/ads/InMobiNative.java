/*
 * Stand-in for the InMobi SDK: InMobiNative, a native ad. The stand-in network has no ads: load reports NO_FILL through
 * the listener's onAdLoadFailed, on the main thread, and the ad has no content.
 */
package com.inmobi.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;

public class InMobiNative {

    public interface Listener {
        void onAdLoadSucceeded(InMobiNative ad);

        void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status);

        void onAdDismissed(InMobiNative ad);

        void onAdDisplayed(InMobiNative ad);

        void onUserLeftApplication(InMobiNative ad);
    }

    public interface ImpressionListener {
        void onImpression(InMobiNative ad);
    }

    private final Listener listener;

    public InMobiNative(Activity activity, long placementId, Listener listener) {
        this.listener = listener;
    }

    public InMobiNative(long placementId, Listener listener) {
        this.listener = listener;
    }

    public void load() {
        final Listener l = listener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onAdLoadFailed(InMobiNative.this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "Ad request successful but no ad was served."));
            }
        });
    }

    public Object getAdContent() {
        return null;
    }

    /** getAdContent(), under the other name the code calls. */
    public Object getContent() {
        return getAdContent();
    }

    public void reportAdClick(Map<String, String> params) {
    }

    public void setAdEventListener(ImpressionListener listener) {
    }

    public void setClickListener(View.OnClickListener listener) {
    }

    public static void bind(View view, InMobiNative ad) {
    }

    public static void prepareView(View view) {
    }

    public static void registerView(View view, InMobiNative ad) {
    }
}
