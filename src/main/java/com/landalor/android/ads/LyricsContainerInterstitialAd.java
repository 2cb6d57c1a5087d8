package com.landalor.android.ads;

import android.app.Activity;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import app.ui.InterstitialManager;
import app.ui.LyricsContainerActivity;
import app.ui.MxmActivity;
import app.ui.MxmApplication;

/**
 * The interstitial ad of the lyrics screen: asked for at most once per lyrics shown, through
 * InterstitialManager (which applies the ad switch, the grace period and the daily limit).
 */
public class LyricsContainerInterstitialAd {

    private final WeakReference<MxmActivity> activityRef;
    private long lastLyricsId = -1;

    private LyricsContainerInterstitialAd(MxmActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Only when ads are allowed (no premium) and the host can show one.
     */
    public static boolean shouldShow(Activity activity) {
        return activity instanceof MxmActivity && MxmApplication.isAdsAllowed();
    }

    public static LyricsContainerInterstitialAd create(Activity activity) {
        return new LyricsContainerInterstitialAd((MxmActivity) activity);
    }

    /**
     * Asks for an ad when new lyrics are shown in a lyrics container that has an interstitial.
     */
    public static void show(Activity activity, long lyricsId) {
        if (!(activity instanceof LyricsContainerActivity)) {
            return;
        }
        LyricsContainerInterstitialAd ad = ((LyricsContainerActivity) activity).getInterstitialAd();
        if (ad != null) {
            ad.showFor(lyricsId);
        }
    }

    private void showFor(long lyricsId) {
        final MxmActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || lyricsId == lastLyricsId) {
            return;
        }
        lastLyricsId = lyricsId;
        InterstitialManager.show(activity, InterstitialManager.InterstitialType.OPEN, new InterstitialManager.InterstitialCallback() {
            @Override
            public void onAdCreated(InterstitialManager.InterstitialView view) {
            }

            @Override
            public void onAdMinimized(InterstitialManager.InterstitialView view) {
            }

            @Override
            public void onAdDismissed() {
            }

            @Override
            public ViewGroup getMinimizedHost() {
                return activity.getInterstitialView() instanceof ViewGroup ? (ViewGroup) activity.getInterstitialView() : null;
            }
        });
    }

    /**
     * Back first minimizes or dismisses a shown ad; true when it did.
     */
    public boolean handleBackPress() {
        MxmActivity activity = activityRef.get();
        return activity != null && InterstitialManager.hasPendingAd(activity) && InterstitialManager.tryShow(activity);
    }
}
