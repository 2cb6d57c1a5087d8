/*
 * Runs a footer ad strip under the floating lyrics. It loads native ads through the shared
 * NativeAdFetcher, binds them into the views held by the nested FooterViews, and slides the footer
 * in and out with view animations. Refreshes run on a WeakHandler: scheduleRefresh posts a
 * RefreshRunnable, which either hides the footer for a configured delay first or calls refresh at
 * once. refresh then fetches an ad or shows a get-premium panel, depending on a static count of
 * ads shown. The flags hidden, adLoading, currentAd and the two media-ready flags are shared
 * between these paths and the animation callbacks, and tickExpandableFooter reads them to decide
 * what to report to the listener. release drops the views and destroys the current ad, after which
 * view work exits early.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.landalor.android.model.service.MXMServiceFloatingBubbles;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Manages the ads shown in the footer of the floating lyrics.
 */
public class FooterAdsManager extends AbstractAdsManager {
    /**
     * Threshold in seconds that RefreshRunnable compares with the expandable refresh delay: a hide
     * lasting more than 5 s also sets the footer GONE. It is also reused as the corner radius, in
     * dp, of the call-to-action background.
     */
    private static long MIN_REFRESH_DELAY_S = 5;

    /**
     * Ads shown since the last get-premium panel. It is static, so every instance in the process
     * shares it; fetchAd raises it after each load and showGetPremiumAndHideAd resets it to 0.
     */
    private static int shownCount = 0;

    /**
     * Length of each slide animation; the slide back up after an ad swap also waits half of it
     * (250 ms) before starting.
     */
    private static long ANIMATION_DURATION_MS = 500;

    /**
     * Set to null by release, so the methods that use it check it first.
     */
    private FooterViews views;

    /**
     * True from hideFooterAnimated until the next renderAd. While set, RefreshRunnable skips the
     * timed hide, and tickExpandableFooter triggers a refresh instead of reporting the footer as
     * shown.
     */
    protected boolean hidden;

    /**
     * True only while fetchAd waits for the fetcher. refresh returns early while it is set, and
     * each of the four fetch callbacks clears it before doing anything else.
     */
    private boolean adLoading;

    /**
     * Set when the footer's final slide-in animation ends, or by bindAd when the ad has no icon to
     * download; cleared on each render and hide. tryNotifyReady needs it together with
     * expandableMediaReady.
     */
    private boolean mediaReady;

    /**
     * Set when the expandable MediaView reports the current ad as loaded. tickExpandableFooter
     * reports the footer as shown only while this is true and no load is running.
     */
    private boolean expandableMediaReady;

    private boolean footerPaused;

    /**
     * Stores the flag and, only while an ad is held, shows or hides the footer to match. With no
     * current ad, for example while the get-premium panel is up, visibility is left unchanged.
     */
    public void setPaused(boolean footerPaused) {
        this.footerPaused = footerPaused;
        if (currentAd != null) {
            setFooterVisible(!footerPaused);
        }
    }

    private boolean isPaused() {
        return footerPaused;
    }

    /**
     * Changes the container and, when it sits inside a NativeAdView, that wrapper as well, because
     * hiding only the child would leave the wrapper itself visible.
     */
    private void setFooterVisible(boolean visible) {
        if (views == null || views.footerContainer == null) {
            return;
        }
        views.footerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (views.footerContainer.getParent() != null && views.footerContainer.getParent() instanceof NativeAdView) {
            ((View) views.footerContainer.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runtime flag for whether the refresh timer is running: set by scheduleRefresh, cleared by
     * pauseAutoRefresh. It is separate from isAutoRefreshEnabled, which only reads the
     * configuration.
     */
    private boolean autoRefreshEnabled;

    /**
     * Wall-clock time at which the current refresh interval started; resumeAutoRefresh uses it to
     * post only the part of the interval that is left.
     */
    private long lastRefreshTime;

    /**
     * While true, refresh records a deferred refresh instead of loading, and tickExpandableFooter
     * evaluates shouldExpand instead of shouldShowAd.
     */
    private boolean expandableMode;

    /**
     * Gate checked first by tickExpandableFooter; callers set it around their own state
     * transitions.
     */
    private boolean changingState;

    /**
     * The ad last passed to renderAd. It is null for the get-premium panel and after a hide
     * animation ends, and release destroys it.
     */
    private NativeAd currentAd;

    /**
     * Set by tickExpandableFooter when the footer should show but cannot yet, because it is
     * hidden, still loading or its media is not ready. Each tick first resets it to false.
     */
    private boolean pendingShow;

    /**
     * Set when a refresh was skipped because the expandable mode is in use.
     */
    private boolean refreshDeferred;

    /**
     * Delayed auto-refresh handler.
     */
    private WeakHandler refreshHandler = new WeakHandler();

    /**
     * Static count used by shouldShowAdForImpression; recordImpression raises it only when the
     * get-premium panel was shown after a close press.
     */
    private static int impressionCount = 0;
    private static final String TAG = "FooterAdsManager";

    // This boolean indicate whether the auto refresh will be enabled or not.
    public boolean isAutoRefreshEnabled() {
        // The configured value is in seconds, so any positive value turns auto refresh on; for
        // example, 30 becomes 30000 ms below.
        return bubbleService.getFooterAdsRefreshTime() > 0;
    }

    private long getAutoRefreshDelayMs() {
        // The 1000L literal keeps the multiplication in long arithmetic.
        return bubbleService.getFooterAdsRefreshTime() * 1000L;
    }

    /**
     * This boolean indicate whether a refresh first hides the footer for a delay.
     */
    public boolean isExpandableRefreshEnabled() {
        return bubbleService.getFooterAdsRefreshDelay() > 0;
    }

    private long getExpandableRefreshDelayMs() {
        // Same seconds-to-milliseconds conversion as the auto refresh delay, used for how long the
        // footer stays hidden before reloading.
        return bubbleService.getFooterAdsRefreshDelay() * 1000L;
    }

    /**
     * @return true if get premium should be shown instead of the next ad.
     */
    private boolean shouldShowGetPremium() {
        // Returns false whenever ads are off for this context, and a negative configured minimum
        // turns the panel off. Example: with a minimum of 3, three fetches raise shownCount to 3,
        // so the fourth refresh shows the panel. A minimum of 0 makes every refresh show it.
        Context context = contextRef.get();
        if (bubbleService == null || context == null || !InappHelper.shouldShowAds(context)) {
            return false;
        }
        if (bubbleService.getFooterAdsGetPremiumMinShowedAds() >= 0) {
            return shownCount >= bubbleService.getFooterAdsGetPremiumMinShowedAds();
        }
        return false;
    }

    private void incrementShownCount() {
        shownCount++;
    }

    private void resetShownCount() {
        shownCount = 0;
    }

    /**
     * True when the context is gone, when the config has no "show after ads closed" interval, or
     * when ads are off. hasAdsOrPremium uses it to decide whether the close button appears.
     */
    private boolean areAdsDisabled() {
        Context context = contextRef.get();
        if (context == null) {
            return true;
        }
        return !bubbleService.hasFooterAdsGetPremiumShowAfterAdsClosed() ||
                !InappHelper.shouldShowAds(context);
    }

    /**
     * @return true if get premium should be shown after the user closed an ad.
     */
    private boolean shouldShowAdForImpression() {
        // True when the interval is configured and impressionCount is a multiple of it. At count 0
        // the first close press always qualifies, because 0 % n is 0. An interval of 0 makes the
        // modulo throw ArithmeticException, which the catch turns into false.
        Context context = contextRef.get();
        if (bubbleService == null || context == null || !InappHelper.shouldShowAds(context)) {
            return false;
        }
        boolean showAd;
        try {
            showAd = bubbleService.hasFooterAdsGetPremiumShowAfterAdsClosed() &&
                    (impressionCount % bubbleService.getFooterAdsGetPremiumShowAfterAdsClosed()) == 0;
        } catch (Exception e) {
            e.printStackTrace();
            showAd = false;
        }
        return showAd;
    }

    /**
     * Only presses that led to the panel are counted; a false argument leaves the count as it is.
     */
    private void recordImpression(boolean adShown) {
        if (adShown) {
            impressionCount++;
        }
    }

    /**
     * Read after a failed or throttled load to decide whether the get-premium panel takes the ad's
     * place.
     */
    private boolean isPremiumTipEnabled() {
        Context context = contextRef.get();
        if (bubbleService == null || context == null || !InappHelper.shouldShowAds(context)) {
            return false;
        }
        return bubbleService.isFooterAdsGetPremiumShowNofill();
    }

    /**
     * Callbacks that the manager and its views fire as the footer moves between the shown, hidden,
     * ready and premium states.
     */
    public interface FooterListener extends AbstractAdsManager.AdListener {
        void onFooterShown();
        void onExpandableShown();
        void onFooterHidden();
        void onPremiumShown();
        void onFooterReady();
    }

    protected FooterListener footerListener;
    /**
     * Attached to every registered ad so that touches on the ad views reach the caller; release
     * clears it.
     */
    private View.OnTouchListener touchListener;

    public void setExpandableMode(boolean expandable) {
        expandableMode = expandable;
    }

    /**
     * While true, tickExpandableFooter returns false without checking any timing.
     */
    public void setChangingState(boolean gate) {
        changingState = gate;
    }

    public boolean isChangingState() {
        return changingState;
    }

    /**
     * With the shadow on, the title gets a 15 px blur offset by 2 px on both axes in the black_70a
     * colour; with it off, all three are 0, which clears it. A ShadowTextView also gets its own
     * flag.
     */
    public void setFooterShadow(boolean shadow) {
        if (views == null || contextRef == null || contextRef.get() == null) {
            return;
        }
        int shadowColor = shadow ? ColorUtils.getColor(contextRef.get(), R.color.black_70a) : 0;
        int shadowRadius = shadow ? 15 : 0;
        int shadowDist = shadow ? 2 : 0;

        if (views.adTitle != null) {
            views.adTitle.setShadowLayer(shadowRadius, shadowDist, shadowDist, shadowColor);
            if (views.adTitle instanceof ShadowTextView) {
                ((ShadowTextView) views.adTitle).setSuperShadow(shadow);
            }
        }
    }


    /**
     * When the config has expandable footers off, the expandable layout id is replaced with -1,
     * which FooterViews reads as "no expandable view".
     */
    public FooterAdsManager(Context context, MXMServiceFloatingBubbles bubbleService, ViewGroup footerStub, int footerLayout, int expandableLayout, View.OnTouchListener touchListener, LyricsController lyricsController) {
        super(context, bubbleService, lyricsController);
        views = new FooterViews(context, this, footerStub, footerLayout, bubbleService.isFooterAdsExpandable() ? expandableLayout : -1);
        this.touchListener = touchListener;
    }

    /**
     * Counts the cached ads for the Facebook placement, plus the direct-deal unit when that is on,
     * and asks the fetcher to cache one icon-ready ad when the total is below 1. It does nothing
     * when the global config is missing or caching is off, and only logs failures.
     */
    private void ensureAdsCached() {
        MXMServiceFloatingBubbles bs = ConfigManager.getFloatingBubblesConfig();

        if (bs == null || !bs.isCacheEnabled()) {
            return;
        }
        try {
            int footerAds = NativeAdFetcher.getInstance(contextRef.get()).getCachedAdCount(bubbleService.getFooterAdsFbPlacementId()) +
                    (bubbleService.isDirectDealEnabled() ?
                            NativeAdFetcher.getInstance(contextRef.get()).getCachedAdCount(bubbleService.getFooterAdUnitPath()) : 0);

            if (footerAds < 1) {
                //Cache at least one ad
                NativeAdFetcher.getInstance(contextRef.get())
                        .cacheAdsWithTypes(1, EnumSet.of(NativeAd.MediaCacheFlag.ICON), AdPlacement.FLOATING_FOOTER);
            }

        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Error while caching ads", e);
        }
    }

    /**
     * Refreshes the ads right away if the auto refresh is running.
     */
    public void refreshIfAutoEnabled() {
        // Zero delay with newRefresh true restarts the interval from now and cancels anything
        // already pending.
        if (autoRefreshEnabled) {
            scheduleRefresh(0, true);
        }
    }

    /**
     * Refresh the Ads of the AdsManager. Also manages when the AdsManager is in expandable mode. Refresh will
     * be delayed when it's is expandable mode.
     */
    public void refresh() {
        // If the context is null we cannot show anything at all.
        Context context = contextRef == null ? null : contextRef.get();
        if (context == null) {
            return;
        }

        // If the Ads are paused, we hide the footer and return.
        if (isPaused()) {
            setFooterVisible(false);
            return;
        }

        // If the expandable mode is in use, we defer the refresh of the Ads and return.
        if (isExpandableMode()) {
            // isPremiumPending exposes this flag to callers.
            refreshDeferred = true;
            return;
        }

        // If the Ads are already loading we return.
        if (adLoading) {
            return;
        }
        // Cleared only once a refresh actually proceeds, so a refresh deferred in expandable mode
        // stays recorded until then.
        refreshDeferred = false;

        // Otherwise, check if we should show Get Premium or Ads refresh depending on the settings.
        if (shouldShowGetPremium()) {
            AppLogger.info(TAG, "REFRESH - SHOW GET PREMIUM");
            showGetPremiumAndHideAd();
        } else {
            AppLogger.info(TAG, "REFRESH - GET AD");
            fetchAd();
        }
    }

    /**
     * Loads one ad from the NativeAdFetcher and shows it if the footer is not paused. On failure it
     * shows get premium depending on the settings.
     */
    private void fetchAd() {
        // Set before the request so that a second refresh during the load returns early.
        adLoading = true;

        // Asks for exactly one ad for the floating footer placement, with its icon cached.
        NativeAdFetcher.getInstance(contextRef.get()).loadAds(1, new AdsLoadListener() {
            @Override
            public void onAdsLoaded(ArrayList<NativeAd> ads) {
                adLoading = false;
                handleLoadedAds(ads);
            }

            @Override
            public void onRetryAfter(long ms) {
                // The retry delay is not used here; the panel is shown only when the no-fill tip
                // is on.
                adLoading = false;
                if (isPremiumTipEnabled()) {
                    showGetPremiumAndHideAd();
                }
            }

            @Override
            public void onAdsError(com.facebook.ads.AdError adError) {
                // The listener gets onAdError with a null ad, since no ad exists for a failed
                // load.
                adLoading = false;
                if (footerListener != null) {
                    footerListener.onAdError(null, adError);
                }
                if (isPremiumTipEnabled()) {
                    showGetPremiumAndHideAd();
                }
            }

            @Override
            public void onAdsRetrieved(ArrayList<NativeAd> ads) {
                // Ads served from the cache go through the same handling as freshly loaded ones.
                adLoading = false;
                handleLoadedAds(ads);
            }

            // Uses only the first ad in the list. When paused, the ad is not shown, but the next
            // refresh is still scheduled and shownCount still rises.
            private void handleLoadedAds(ArrayList<NativeAd> ads) {
                // If the views for the ads are not available or the ad list is null or empty we return.
                if (views == null || ads == null || ads.size() <= 0) {
                    return;
                }

                // If the ads are not paused we show the first one in the list.
                if (!isPaused()) {
                    NativeAd ad = ads.get(0);
                    showAd(ad);
                    if (footerListener != null) {
                        // The listener is notified through onAdClicked with the ad that was just
                        // shown.
                        footerListener.onAdClicked(ad);
                    }
                }

                // If auto refreshing the ads is enabled, we refresh it in the configured time.
                if (isAutoRefreshEnabled()) {
                    scheduleRefresh(getAutoRefreshDelayMs(), true);
                }

                incrementShownCount();
            }
        }, EnumSet.of(NativeAd.MediaCacheFlag.ICON), AdPlacement.FLOATING_FOOTER);
    }

    /**
     * Renders the panel with a null ad in premium mode, notifies the listener with a null ad, and
     * starts the next interval. The count reset makes the next refreshes load ads again.
     */
    private void showGetPremiumAndHideAd() {
        if (views == null) {
            return;
        }

        if (views.footerContainer == null) {
            return;
        }

        // Premium mode is the only way renderAd accepts a null ad.
        renderAd(null, true);

        if (footerListener != null) {
            footerListener.onAdClicked(null);
        }

        // If auto refreshing the ads is enabled, we refresh it in the configured time.
        if (isAutoRefreshEnabled()) {
            scheduleRefresh(getAutoRefreshDelayMs(), true);
        }
        resetShownCount();
    }

    /**
     * Does nothing when the timer is already stopped or the config turns auto refresh off.
     * Removing every callback also cancels a delayed refresh posted by RefreshRunnable.
     */
    public void pauseAutoRefresh() {
        // If autoRefresh is not set or disabled we return
        if (!autoRefreshEnabled || !isAutoRefreshEnabled()) {
            return;
        }

        AppLogger.debug(TAG, "Pause autoRefresh!");
        autoRefreshEnabled = false;
        refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Example: with a 30 s interval and the last refresh 12 s ago, 18000 ms is posted with
     * newRefresh false, so lastRefreshTime keeps the old start. At 40 s ago the remainder clamps
     * to 0 and refresh runs at once.
     */
    public void resumeAutoRefresh() {
        // If autoRefresh is not set or disabled we return
        if (autoRefreshEnabled || !isAutoRefreshEnabled()) {
            return;
        }

        AppLogger.debug(TAG, "Resume autoRefresh!");
        autoRefreshEnabled = true;

        long timeElapsed = System.currentTimeMillis() - lastRefreshTime;
        long remainMs = Math.max(0, getAutoRefreshDelayMs() - timeElapsed);

        if (remainMs == 0) {
            refresh();
        } else {
            scheduleRefresh(remainMs, false);
        }
    }

    /**
     * Synchronized on the manager. It marks the timer running, replaces any pending refresh with a
     * single new RefreshRunnable, and tops up the ad cache on each call.
     */
    private void scheduleRefresh(long delay, boolean newRefresh) {
        synchronized (this) {
            AppLogger.debug(TAG, "REFRESH IN: " + TimeUnit.MILLISECONDS.toSeconds(delay) + "s.");
            autoRefreshEnabled = true;

            if (newRefresh) {
                // With newRefresh false, as from resumeAutoRefresh, the original start time is
                // kept, so the next pause still measures from it.
                lastRefreshTime = System.currentTimeMillis();
            }

            // We refresh with the configured delay cancelling any other refresh that may be pending.
            // It's not allowed to have two refresh calls scheduled at the same time
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler.postDelayedWeakly(new RefreshRunnable(), delay);

            ensureAdsCached();
        }
    }

    /**
     * Its constructor is private, so scheduleRefresh is the one place that posts it.
     */
    class RefreshRunnable implements Runnable {
        private RefreshRunnable() {
        }

        @Override
        public void run() {
            AppLogger.debug(TAG, "RefreshRunnable");
            // If the footer is not hidden we hide the Ads and refresh them in the configured delay.
            try {
                // Example: a 10 s expandable delay gives 10 > 5, so the footer slides off and is
                // set GONE. A 5 s delay only slides it off and leaves it VISIBLE. toSeconds
                // truncates, so 5500 ms also counts as 5.
                if (!hidden && isExpandableRefreshEnabled() && !isExpandableMode()) {
                    long refreshDelay = getExpandableRefreshDelayMs();
                    long delayS = TimeUnit.MILLISECONDS.toSeconds(refreshDelay);
                    AppLogger.debug(TAG, "RefreshRunnable - delayed by: " + delayS + " s.");
                    hideFooterAnimated(delayS > MIN_REFRESH_DELAY_S);
                    // Posted on the same handler, so pauseAutoRefresh or a new scheduleRefresh
                    // cancels this pending refresh as well.
                    refreshHandler.postDelayedWeakly(
                            new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            },
                            getExpandableRefreshDelayMs());
                } else {
                    // Otherwise we refresh the Ads right away.
                    refresh();
                }
            } catch (Exception e) {
                AppLogger.errorWithThrowable(TAG, "Problem during auto-refresh", e);
            }
        }
    }

    /**
     * Notify the footer listener that the footer and its media are ready.
     */
    private void tryNotifyReady() {
        // Fires onFooterReady only when both the footer animation and the expandable media have
        // finished. A render or hide clears both flags, so each ad is announced once.
        if (expandableMediaReady && mediaReady && footerListener != null) {
            footerListener.onFooterReady();
        }
    }

    /**
     * Clears both ready flags and marks the footer hidden. When the footer is visible it slides
     * down by 110% of its height, so a 200 px footer moves 220 px and ends fully off-screen. The
     * listener's onFooterHidden fires right away, before the slide ends.
     */
    private void hideFooterAnimated(final boolean hideViews) {
        try {
            AppLogger.debug(TAG, "Footer is hiding.");

            expandableMediaReady = false;
            mediaReady = false;

            hidden = true;

            // Animate only if the footer is visible.
            if (views.footerContainer.getVisibility() == View.VISIBLE) {
                // Cancel all pending animation, and reset the position of the view.
                views.footerContainer.clearAnimation();
                // Resetting the offset first keeps the slide relative to the resting position,
                // even if an earlier slide was cut short.
                views.footerContainer.setTranslationY(0);

                // We want to hide the Ads view hiding the footer.
                float distance = 1.1F * views.footerContainer.getHeight();

                views.footerContainer
                        .animate().setDuration(ANIMATION_DURATION_MS)
                        .translationYBy(distance)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (views != null) {
                                    // At the end the ad content is restored in place of any
                                    // premium panel and currentAd is dropped. With hideViews false
                                    // the footer stays VISIBLE but off-screen.
                                    views.showAdView();
                                }
                                currentAd = null;

                                if (hideViews) {
                                    setFooterVisible(false);
                                }
                            }
                        }).start();
            }

            if (footerListener != null) {
                footerListener.onFooterHidden();
            }

        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    /**
     * Shows the given ad inside the footer.
     *
     * @param ad The Ad to be shown inside the footer.
     */
    private void showAd(final NativeAd ad) {
        renderAd(ad, false);
    }

    /**
     * Needs an ad unless isPremium is true. If the footer is hidden or not visible, the content is
     * bound at once and slides up from below. Otherwise the current content slides down, is
     * swapped when that ends, and slides back up after 250 ms. mediaReady is set when the last
     * slide ends.
     */
    private void renderAd(final NativeAd ad, final boolean isPremium) {
        if (views == null || (ad == null && !isPremium)) {
            return;
        }

        currentAd = ad;
        expandableMediaReady = false;
        mediaReady = false;

        boolean initialShow = true;
        // If the footer is not visible we bind the new Ad with the views and slide the footer from the bottom.
        if (hidden || views.footerContainer.getVisibility() != View.VISIBLE) {
            // Show new ad animated
        } else {
            // Footer already on screen: swap in place with a down-then-up slide instead of sliding
            // in from below.
            initialShow = false;

            // Cancel a pending hide of the get premium view.
            views.cancelHidePremium();

            // Cancel all pending animation, and reset the position of the view.
            views.footerContainer.clearAnimation();
            // The offset is reset so that the down slide and the later -distance slide return the
            // footer exactly to 0.
            views.footerContainer.setTranslationY(0);

            final float distance = 1.1F * views.footerContainer.getHeight();

            views.footerContainer
                    .animate()
                    .setDuration(ANIMATION_DURATION_MS)
                    .translationYBy(distance)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (views == null) {
                                        return;
                                    }

                                    if (currentAd != null) {
                                        // Reads the field when the animation ends, so the latest
                                        // ad rendered by then is the one bound; for the panel it
                                        // is null and binding is skipped.
                                        views.bindAd(currentAd);
                                    }
                                    if (!isPremium) {
                                        views.showAdView();
                                    } else {
                                        views.showGetPremium(true);
                                    }

                                    if (views.footerContainer != null) {
                                        views.footerContainer
                                                .animate()
                                                .setDuration(ANIMATION_DURATION_MS)
                                                .translationYBy(-distance)
                                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                                .setStartDelay(ANIMATION_DURATION_MS / 2)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        mediaReady = true;
                                                        tryNotifyReady();
                                                    }
                                                }).start();
                                    }
                                }
                            })
                    .start();
        }

        // Cleared before the animations finish, so ticks during the slide already treat the footer
        // as shown.
        hidden = false;

        if (views.expandableMedia != null) {
            if (views.expandableMedia instanceof MediaViewWrapper) {
                // The id filters the media callbacks: a callback for a different ad is ignored.
                // With a null id (the premium panel) any load counts.
                final String id = ad == null ? null : ad.getId();

                ((MediaViewWrapper) views.expandableMedia).setMediaListener(new NativeAdListener() {
                    @Override
                    public void onNativeAdLoaded(MediaView mediaView, NativeAd loadedAd, boolean isDownsampled, Bitmap bitmap) {
                        if (id != null && loadedAd != null && !id.equals(loadedAd.getId())) {
                            return;
                        }

                        expandableMediaReady = true;

                        AppLogger.debug(TAG, "MediaView is ready! footer can be expanded!");
                        tryNotifyReady();
                    }
                });
            }
            // For the premium panel this passes null to the media view.
            views.expandableMedia.setNativeAd(ad);
        }

        if (ad != null) {
            // Call to action, icon, title and, when present, the expandable image are tagged and
            // registered as the clickable parts of the ad.
            ArrayList<View> clickableViews = new ArrayList<>();

            views.adCallToAction.setTag("ad_cta");
            clickableViews.add(views.adCallToAction);

            views.adIcon.setTag("ad_icon");
            clickableViews.add(views.adIcon);

            views.adTitle.setTag("ad_title");
            clickableViews.add(views.adTitle);

            if (views.expandableMedia != null) {
                views.expandableMedia.setTag("ad_image");
                clickableViews.add(views.expandableMedia);
            }

            // Ads carrying extra data are registered through that data.
            BaseNativeAd nAd = BaseNativeAd.hasExtraData(ad) ? (BaseNativeAd) ad : null;

            if (nAd != null) {
                Object extra = nAd.getExtraData();
                if (extra != null) {
                    // When the fetcher reports the ad as a valid cached ad for this placement, the
                    // container is tagged as not registrable before registration.
                    final boolean isCachedFromDfp = NativeAdFetcher.getInstance(contextRef.get()).isCachedAdValid(ad, AdPlacement.FLOATING_FOOTER);

                    if (isCachedFromDfp) {
                        views.adContainer.setTag("ad_not_registrable_asset");
                    }
                    // The tracker holds the footer listener through a WeakReference, so
                    // registering the view does not keep the listener reachable.
                    AdEventTracker tracker = new WeakFooterCallback(AdPlacement.FLOATING_FOOTER, nAd.getAdSource(), footerListener);
                    UnifiedNativeAd.registerView(extra, views.adContainer, clickableViews, touchListener, tracker, AdPlacement.FLOATING_FOOTER.toString());
                }
            } else {
                // For ads without extra data, only the click callback acts; it forwards to the
                // footer listener's onAdLoaded. Loading, error and impression events are ignored.
                ad.setAdListener(new com.facebook.ads.AdListener() {
                    @Override
                    public void onError(com.facebook.ads.Ad nativeAd, com.facebook.ads.AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(com.facebook.ads.Ad nativeAd) {

                    }

                    @Override
                    public void onAdClicked(com.facebook.ads.Ad nativeAd) {
                        if (footerListener != null) {
                            footerListener.onAdLoaded(nativeAd);
                        }
                    }

                    @Override
                    public void onLoggingImpression(com.facebook.ads.Ad nativeAd) {

                    }
                });
                ad.registerViewForInteraction(views.adContainer, clickableViews);
                ad.setOnTouchListener(touchListener);
            }
        }
        setFooterVisible(true);
        // The result is kept in the inherited enabled field; bindAd reads it to decide whether the
        // custom ad-choice view is shown.
        enabled = AdChoiceHelper.hideAdMobAdChoice(views.adContainer);

        // now animate footer views.
        if (initialShow) {
            if (ad != null) {
                views.bindAd(ad);
            } else if (isPremium) {
                views.showGetPremium(true);
            }

            if (contextRef.get() != null) {
                // Starts one min-height dimension below its resting spot and slides up by the same
                // amount, ending at offset 0.
                int height = contextRef.get().getResources().getDimensionPixelSize(R.dimen.floating_footer_ads_min_height);

                views.footerContainer.setTranslationY(height);

                views.footerContainer
                        .animate().setDuration(ANIMATION_DURATION_MS)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationYBy(-height)
                        .setListener(
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mediaReady = true;
                                        tryNotifyReady();
                                    }
                                }).start();
            }
        }

        // Tops up the cache after each render, so the next refresh can be served from it.
        ensureAdsCached();
    }

    /**
     * The views for the ads in the footer.
     */
    static class FooterViews implements View.OnClickListener {
        WeakReference<FooterAdsManager> footerRef;
        ViewGroup footerContainer;
        ViewGroup adContainer;
        TextView adCallToAction;
        TextView adTitle;
        ImageView adIcon;
        View adChoice;
        View closeView;


        ViewGroup premiumContainer;
        TextView premiumMessage;
        View premiumCta;
        ImageView premiumImage;


        ViewGroup expandableContainer;
        ViewGroup expandableContent;
        ViewGroup expandableHeader;
        TextView expandableHeaderText;
        MediaView expandableMedia;
        ImageView expandableCloseButton;

        /**
         * With no stub it returns at once and leaves every view null, which the manager's null
         * checks then handle.
         */
        FooterViews(final Context context, FooterAdsManager manager, ViewGroup footerStub, int footerId, int footerExpandableId) {
            footerRef = new WeakReference<>(manager);

            if (footerStub == null) {
                return;
            }

            // Get the view for the Ads footer.
            View footer = footerStub.findViewById(footerId);

            // If the view for the Ads footer exists.
            if (footer != null) {
                // Convert the view to a real one if its a ViewStub.
                if (footer instanceof ViewStub) {
                    // The inflated view takes the stub's id, so later findViewById(footerId) calls
                    // still find it.
                    footer = ((ViewStub) footer).inflate();
                    footer.setId(footerId);
                }
                footerContainer = (ViewGroup) footer;
                // The ad content is expected to be the footer's first child; showGetPremium also
                // reads that content's first child for its height.
                adContainer = (ViewGroup) footerContainer.getChildAt(0);

                adIcon = (ImageView) footer.findViewById(R.id.footer_ads_icon);
                adTitle = (TextView) footer.findViewById(R.id.footer_ads_title);
                adCallToAction = (TextView) footer.findViewById(R.id.footer_ads_call_to_action);
                adChoice = footer.findViewById(R.id.footer_ads_custom_ad_choice);
                if (adChoice != null) {
                    adChoice.setOnClickListener(FooterViews.this);
                }
                closeView = footer.findViewById(R.id.footer_ads_close);

                if (closeView != null) {
                    closeView.setOnClickListener(FooterViews.this);
                }

                // Rounded background for the call to action: the normal colour, a grey pressed
                // state, and 5 dp corners.
                RoundedButtonDrawable.Builder rippleBuilder = new RoundedButtonDrawable.Builder(context)
                        .setNormalColorRes(R.color.floating_footer_cta)
                        .setPressedColorRes(R.color.gray_C3C3C3)
                        .setCornerRadius(ViewUtils.dpToPx(MIN_REFRESH_DELAY_S, context));

                ViewUtils.setBackgroundCompat(adCallToAction, rippleBuilder.build());

                // Set typefaces
                TypefaceHelper.applyTypeface(adTitle, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
                TypefaceHelper.applyTypeface(adCallToAction, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
            }


            // -1 is the constructor's marker for "expandable footers off"; nothing under it is
            // inflated then.
            if (footerExpandableId != -1) {
                // Get the view for the Ads expandable footer.
                View footerExpandable = footerStub.findViewById(footerExpandableId);

                if (footerExpandable instanceof ViewStub) {
                    footerExpandable = ((ViewStub) footerExpandable).inflate();
                    footerExpandable.setId(footerExpandableId);
                }
                expandableContainer = (ViewGroup) footerExpandable;

                expandableContent = (ViewGroup)
                        footerExpandable.findViewById(R.id.floating_footer_expandable_ads_content);

                expandableHeader = (ViewGroup)
                        footerExpandable.findViewById(R.id.footer_ads_expandable_header);

                expandableHeaderText = (TextView)
                        footerExpandable.findViewById(R.id.footer_ads_expandable_header_text);

                expandableMedia = (MediaView)
                        footerExpandable.findViewById(R.id.footer_ads_expandable_mediaview);

                expandableCloseButton = (ImageView)
                        footerExpandable.findViewById(R.id.footer_ads_expandable_header_close);


                if (expandableCloseButton != null) {
                    expandableCloseButton.setOnClickListener(this);
                }

                TypefaceHelper.applyTypeface(expandableHeaderText, TypefaceHelper.FontAsset.ROBOTO_REGULAR);

                if (expandableHeaderText instanceof AutoSizeTextView) {
                    ((AutoSizeTextView) expandableHeaderText).setDesideredTextSize(
                            context.getResources().getDimensionPixelSize(R.dimen.floating_ads_intro_top_text_size));
                }
            }

            // The close button is hidden when neither a refresh delay nor a premium-after-close
            // interval is configured.
            if (!hasAdsOrPremium(manager)) {
                closeView.setVisibility(View.GONE);
            }
        }

        /**
         * Has Ads or GetPremium?
         *
         * @param manager . A valid {@link FooterAdsManager}
         * @return True or false.
         */
        private boolean hasAdsOrPremium(FooterAdsManager manager) {
            // A missing manager or config counts as true, so the close button stays available by
            // default.
            if (manager == null || manager.bubbleService == null) {
                //Assume we can use ads
                return true;
            }

            return manager.bubbleService.getFooterAdsRefreshDelay() > 0 || !manager.areAdsDisabled();
        }

        /**
         * Does nothing without an ad, a container, its context or a live manager. It fills the
         * icon, the combined title and body text, and the call to action.
         */
        private void bindAd(NativeAd ad) {
            if (ad == null || footerContainer == null) {
                return;
            }

            Context context = footerContainer.getContext();

            if (context == null) {
                return;
            }

            FooterAdsManager manager = this.footerRef == null ? null : this.footerRef.get();

            if (manager == null) {
                return;
            }

            // INVISIBLE instead of GONE, so the row keeps its layout whether or not the ad-choice
            // view is shown.
            setAdChoiceVisible(manager.enabled);

            // Show the ad icon if the ad has one
            if (adIcon == null || ad.getAdIcon() == null || ad.getAdIcon().getUrl() == null) {
                if (adIcon != null) {
                    adIcon.setVisibility(View.GONE);
                }

                // Prepare for rounded corners
                RoundedButtonDrawable.Builder rippleBuilder = new RoundedButtonDrawable.Builder(context)
                        .setNormalColorRes(R.color.floating_footer_cta)
                        .setCornerRadius(ViewUtils.dpToPx(MIN_REFRESH_DELAY_S, context));
                ViewUtils.setBackgroundCompat(adCallToAction, rippleBuilder.build());

                manager.mediaReady = true;
            } else {
                try {
                    adIcon.setVisibility(View.VISIBLE);
                    // Any download or display failure is only printed, and the icon stays visible.
                    NativeAd.downloadAndDisplayImage(ad.getAdIcon(), adIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (adTitle != null) {
                // Builds "title - body": the title range gets the medium typeface and the
                // white_90a colour, and the separator and body get the regular typeface and
                // white_80a. For the title "Foo", lastSpan is 3, so the regular style starts at "
                // - ".
                SpannableStringBuilder contentspan = new SpannableStringBuilder();

                contentspan.append(ad.getAdTitle());
                int lastSpan = contentspan.length();
                contentspan.append(" - ");
                contentspan.append(ad.getAdBody());


                TypefaceSpan typefaceBold = new TypefaceSpan(TypefaceHelper.FontAsset.ROBOTO_MEDIUM
                        .getTypeface(context));
                TypefaceSpan typefaceRegular = new TypefaceSpan(TypefaceHelper.FontAsset.ROBOTO_REGULAR
                        .getTypeface(context));

                ForegroundColorSpan foreBold = new ForegroundColorSpan(ColorUtils.getColor(context, R.color.white_90a));
                ForegroundColorSpan foreRegular = new ForegroundColorSpan(ColorUtils.getColor(context, R.color.white_80a));

                contentspan.setSpan(typefaceBold, 0, lastSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contentspan.setSpan(foreBold, 0, lastSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                contentspan.setSpan(typefaceRegular, lastSpan, contentspan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contentspan.setSpan(foreRegular, lastSpan, contentspan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                adTitle.setText(contentspan);
            }

            // Set the CTA text
            if (adCallToAction != null) {
                // A null call-to-action becomes an empty string, so the previous ad's text does
                // not remain.
                adCallToAction.setText(ad.getAdCallToAction() == null ? "" : ad.getAdCallToAction());
            }
        }

        private void setAdChoiceVisible(boolean show) {
            if (adChoice != null) {
                adChoice.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * True only once the panel has been inflated and is currently VISIBLE.
         */
        boolean isPremiumVisible() {
            return premiumContainer != null && premiumContainer.getVisibility() == View.VISIBLE;
        }

        /**
         * On the first call the panel is inflated from its stub and its click handler is set. Each
         * call then sizes the panel, loads its image and message, fades it in over the ad content,
         * and sends the get-premium analytics events. withClose false keeps the close button
         * hidden, as used after a close press.
         */
        void showGetPremium(final boolean withClose) {
            if (footerContainer == null) {
                return;
            }

            final FooterAdsManager manager = this.footerRef == null ? null : this.footerRef.get();

            if (manager == null) {
                return;
            }

            final Context context = footerContainer.getContext();

            if (premiumContainer == null) {
                premiumContainer = (ViewGroup) ((ViewStub) footerContainer.findViewById(R.id.floating_footer_ads_getpremium_stub)).inflate();
                premiumContainer.getBackground().setColorFilter(ColorUtils.getColor(context, R.color.floating_get_premium), PorterDuff.Mode.MULTIPLY);
                premiumImage = (ImageView) premiumContainer.findViewById(R.id.floating_footer_getpremium_compact_image);
                premiumMessage = (TextView) premiumContainer.findViewById(R.id.floating_footer_getpremium_msg);
                premiumMessage.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(context));
                premiumCta = premiumContainer.findViewById(R.id.floating_footer_getpremium_cta);

                premiumContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking the panel slides the footer away and sets it GONE before
                        // opening window 2.
                        manager.hideFooterAnimated(true);
                        FloatingHelper.floatingWindow.openWindow(2);
                    }
                });
            }

            View contentToHide = this.adContainer;

            // If the ad content is wrapped in a NativeAdView, the wrapper is the view that gets
            // hidden once the fade ends.
            if (contentToHide != null && contentToHide.getParent() != null && contentToHide.getParent() instanceof NativeAdView) {
                contentToHide = (View) contentToHide.getParent();
            }

            View ctaView = this.adContainer.getChildAt(0);

            // Matches the panel's height to the first child of the ad content. Before the first
            // layout that height is 0, so 64 dp is used instead.
            int minHeight = ctaView.getHeight();
            if (minHeight <= 0) {
                //We'll assume 64 dp is ok as min height
                minHeight = (int) ViewUtils.dpToPx(64, context);
            }
            premiumContainer.getLayoutParams().height = minHeight;

            String premiumCallToAction = PremiumPrompt.getPremiumCallToAction();
            // An empty call-to-action image URL falls back to the bundled logo, which also serves
            // as the placeholder while a remote image loads.
            if (TextUtils.isEmpty(premiumCallToAction)) {
                Picasso.with(context).load(R.drawable.get_premium_logo).fit().centerCrop().placeholder(R.drawable.get_premium_logo).into(premiumImage);
            } else {
                Picasso.with(context).load(premiumCallToAction).fit().centerCrop().placeholder(R.drawable.get_premium_logo).into(premiumImage);
            }

            premiumMessage.setText(PremiumPrompt.getPremiumMessage(new PremiumPrompt.Callback() {
                @Override
                public String getText() {
                    return context.getString(R.string.get_premium_lyrics_msg);
                }
            }));

            // A colour filter replaces the previous one, so this prompt colour supersedes the one
            // applied at inflation.
            Drawable add = premiumContainer.getBackground();
            add.setColorFilter(PremiumPrompt.getPrimaryColor(context), PorterDuff.Mode.MULTIPLY);

            final View componentContent = contentToHide;

            if (closeView != null) {
                boolean show = withClose && hasAdsOrPremium(manager);
                closeView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            if (adChoice != null) {
                adChoice.setVisibility(View.GONE);
            }
            // The panel starts transparent and fades in with the animator's default duration; the
            // ad content is set GONE only after the fade ends.
            premiumContainer.setAlpha(0);
            premiumContainer.setVisibility(View.VISIBLE);
            premiumContainer.animate().alpha(1).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (componentContent == null) {
                                return;
                            }
                            componentContent.setVisibility(View.GONE);
                        }
                    }
            ).start();

            // The same product id is sent in both analytics events and in the Facebook event
            // bundle.
            final String productId = InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.oneyear");
            HashMap<String, String> extraParams = new HashMap<>();
            extraParams.put("meta", "sku_id:" + productId);
            AnalyticsHelper.sendMxmEvent(context, "i:get_premium_tip.showed", extraParams);
            AnalyticsHelper.sendMxmEvent(context, "i:get_premium_tip.showed.floating_footer", extraParams);
            Bundle extraInfo = new Bundle();
            extraInfo.putString("context", "floating");
            extraInfo.putString("type", "floating_footer");
            extraInfo.putString("product_id", productId);
            AnalyticsHelper.sendFacebookEvent("get_premium_tip_showed", extraInfo);
        }

        /**
         * Reverses showGetPremium: cancels a pending timed hide, shows the ad content or its
         * wrapper, shows the close button when allowed, and hides the panel.
         */
        void showAdView() {
            cancelHidePremium();

            View content = adContainer;
            if (content != null && content.getParent() != null && content.getParent() instanceof NativeAdView) {
                content = (View) content.getParent();
            }

            if (content != null) {
                content.setVisibility(View.VISIBLE);
            }

            FooterAdsManager manager = this.footerRef == null ? null : this.footerRef.get();

            if (closeView != null && hasAdsOrPremium(manager)) {
                closeView.setVisibility(View.VISIBLE);
            }

            if (premiumContainer != null) {
                premiumContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Nulled by cancelHidePremium; the runnable checks it on run, so a cancelled runnable that
         * still fires does nothing.
         */
        Runnable hidePremiumRunnable;

        void cancelHidePremium() {
            if (premiumContainer == null) {
                return;
            }

            if (hidePremiumRunnable != null) {
                premiumContainer.removeCallbacks(hidePremiumRunnable);
            }
            hidePremiumRunnable = null;
        }


        /**
         * Only acts while the panel is visible. It clears the manager's pending refreshes so the
         * panel stays for the configured duration, then posts on the panel a runnable that starts
         * an immediate refresh.
         */
        void scheduleHidePremium() {

            final FooterAdsManager manager = this.footerRef == null ? null : this.footerRef.get();

            if (manager == null) {
                return;
            }

            if (premiumContainer == null || !isPremiumVisible()) {
                return;
            }

            manager.refreshHandler.removeCallbacksAndMessages(null);

            AppLogger.info(TAG, "HIDE GET PREMIUM IN: " + manager.bubbleService.getPremiumShowDuration());

            hidePremiumRunnable = new Runnable() {
                @Override
                public void run() {
                    if (hidePremiumRunnable == null) {
                        return;
                    }
                    manager.scheduleRefresh(0, true);
                }
            };

            premiumContainer.postDelayed(hidePremiumRunnable, manager.bubbleService.getPremiumShowDurationMillis());
        }

        /**
         * Dispatches by view id. The expandable close button forwards to notifyFooterHidden, and
         * the custom ad-choice view forwards to onAdClosed.
         */
        @Override
        public void onClick(View view) {
            FooterAdsManager manager = this.footerRef == null ? null : this.footerRef.get();

            if (manager == null) {
                return;
            }

            Context context = view == null ? null : view.getContext();

            if (context == null) {
                return;
            }


            final int id = view.getId();

            if (id == R.id.footer_ads_expandable_header_close) {
                manager.notifyFooterHidden();
            } else if (id == R.id.footer_ads_close) {
                Bundle extras = new Bundle();
                extras.putString("context", "floating");
                AnalyticsHelper.sendFacebookEvent("close_ad", extras);
                AnalyticsHelper.logMxmEvent(context, "i:close_ad");

                // Closing while the panel is visible skips the panel logic and loads the next ad
                // at once.
                if (isPremiumVisible()) {
                    manager.scheduleRefresh(0, true);
                    return;
                }

                // Otherwise a qualifying close shows the panel without a close button and
                // schedules its timed hide; any other close logs nothing and refreshes at once.
                if (manager.shouldShowAdForImpression()) {
                    showGetPremium(false);
                    scheduleHidePremium();
                    manager.recordImpression(true);
                } else {
                    manager.recordImpression(false);
                    manager.scheduleRefresh(0, true);
                }
            } else if (id == R.id.footer_ads_custom_ad_choice) {
                if (manager.footerListener != null) {
                    manager.footerListener.onAdClosed();
                }
            }
        }
    }

    /**
     * False after release or when no footer view was found.
     */
    public boolean isFooterVisible() {
        return views != null && views.footerContainer != null && views.footerContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the deferred-refresh flag set while a refresh was skipped in expandable mode.
     */
    public boolean isPremiumPending() {
        return refreshDeferred;
    }

    public boolean isExpandableMode() {
        return expandableMode;
    }

    public void setFooterListener(FooterListener footerListener) {
        this.footerListener = footerListener;
    }

    public View getCtaView() {
        return views != null ? views.adCallToAction : null;
    }

    /**
     * Returns the expandable container, null when none was inflated or after release.
     */
    public View getAdChoiceView() {
        return views != null ? views.expandableContainer : null;
    }

    /**
     * Returns the expandable content group, null under the same conditions.
     */
    public View getCloseView() {
        return views != null ? views.expandableContent : null;
    }

    public TextView getExpandableHeaderText() {
        return views != null ? views.expandableHeaderText : null;
    }

    public ImageView getExpandableCloseButton() {
        return views != null ? views.expandableCloseButton : null;
    }

    public NativeAd getCurrentAd() {
        return currentAd;
    }

    public boolean isFooterExpandable() {
        return bubbleService.isFooterAdsExpandable();
    }

    public boolean isPendingShow() {
        return pendingShow;
    }

    @Override
    protected boolean canShowAd(boolean ignoreMaxAds, String remark) {
        // Ads can only be shown when expandable footers are on in the config and the base checks
        // also allow it.
        return isFooterExpandable() && super.canShowAd(ignoreMaxAds, remark);
    }

    /**
     * After this, views and the touch listener are null and pending refreshes are removed. The
     * current ad loses its listeners, is unregistered from its views and is destroyed.
     */
    public void release() {
        pendingShow = false;
        refreshDeferred = false;
        touchListener = null;
        views = null;

        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }

        if (currentAd != null) {
            currentAd.setAdListener(null);
            currentAd.setOnTouchListener(null);
            currentAd.unregisterView();
            currentAd.destroy();
            currentAd = null;
        }
    }


    /**
     * Only answers true in expandable mode. The lyrics restriction gives a first result, and a
     * null restriction leaves it false. Example: SYNCED_ONLY with synced true, a 3000 ms cooldown,
     * getFirstLineTime 10000 and diff 2000 gives 3000 <= 10000 and 2000 < 10000, so true. If that
     * check fails and the outro setting is on, the outro check runs next.
     */
    private boolean shouldExpand(boolean synced, long diff) {
        if (expandableMode) {
            boolean result = false;

            if (bubbleService.getFooterAdsExpandableLyricsRestrictions() != null) {
                switch (bubbleService.getFooterAdsExpandableLyricsRestrictions()) {
                    case SYNCED_ONLY:
                        result = synced;
                        break;
                    case NOT_SYNCED_ONLY:
                        result = !synced;
                        break;
                    case UNDEFINED:
                    case NONE:
                        // With no restriction, unsynced lyrics still pass while the inherited
                        // ready and fallback flags are both false.
                        result = synced || (!isReady() && !isFallback());
                        break;
                }
            }

            if (result) {
                if (isSyncedAdsEnabled()) {
                    long elapsedSinceDownload = timing.getFirstLineTime();
                    long minCooldown = getSyncCooldownMillis();
                    result = minCooldown <= elapsedSinceDownload && diff < elapsedSinceDownload;

                    // Records which branch decided, in the inherited ready and fallback flags,
                    // which the NONE case reads on later ticks.
                    ready = true;
                    fallback = false;
                }

                if (!result && isUnsyncedAdsEnabled()) {
                    long lineDuration = timing.getCurrentLineStartTime();
                    long minWait = getSyncWaitMillis();
                    result = minWait <= lineDuration && diff >= timing.getCurrentLineEndTime();

                    ready = false;
                    fallback = true;
                }
            }

            return result;
        }

        return false;
    }

    /**
     * Returns whether the show or expand condition held. The gates run in order: paused,
     * expandable off in the config, state change in progress. The listener is told whichever of
     * expandable shown, footer shown, or pending applies.
     */
    public boolean tickExpandableFooter(boolean whenFetched, boolean syn, long it, String caller) {
        Log.d(TAG, "tickExpandableFooter() called with: now = [" + whenFetched + "], synced = [" + syn + "], position = [" + it + "], callingPackage = [" + caller + "]");
        if (isPaused()) {
            AppLogger.debug(TAG, "Footer is PAUSED");
            return false;
        }

        if (!bubbleService.isFooterAdsExpandable()) {
            return false;
        }

        if (isChangingState()) {
            AppLogger.debug(TAG, "Footer is already changing its state, avoiding tick!");
            return false;
        }

        boolean shouldTick;

        if (expandableMode) {
            shouldTick = shouldExpand(syn, it);
        } else {
            shouldTick = shouldShowAd(whenFetched, syn, it, caller);
        }

        // Reset on every tick and set again only by the branches below that cannot show yet.
        pendingShow = false;

        if (shouldTick) {
            if (footerListener != null) {
                if (expandableMode) {
                    footerListener.onExpandableShown();
                } else {
                    // A hidden footer first needs a fresh ad, so the tick triggers refresh and
                    // leaves the show pending.
                    if (hidden) {
                        pendingShow = true;
                        refresh();
                    } else if (expandableMediaReady && !adLoading) {
                        footerListener.onFooterShown();
                    } else {
                        pendingShow = true;
                    }
                }
            }

        } else if (expandableMode) {
            // In expandable mode a failed check calls notifyFooterHidden, which reaches the
            // listener.
            notifyFooterHidden();
        }
        return shouldTick;
    }

    /**
     * Forwards to the listener's onPremiumShown callback; with no listener it does nothing.
     */
    public void notifyFooterHidden() {
        if (footerListener != null) {
            footerListener.onPremiumShown();
        }
    }

    @Override
    public boolean isBubbleAdsEnabled() {
        return MxmApplication.isLyricsEnabled();
    }

    /**
     * These overrides map the inherited scheduling hooks to the footer's expandable settings: the
     * intro settings for synced lyrics and the outro settings for unsynced ones.
     */
    @Override
    public boolean isSyncedAdsEnabled() {
        return bubbleService.hasFooterAdsExpandableIntroMinTime();
    }

    @Override
    public boolean isUnsyncedAdsEnabled() {
        return bubbleService.hasFooterAdsExpandableOutroMinTime();
    }

    @Override
    public boolean isFilteredAdsEnabled() {
        return bubbleService.hasFooterAdsExpandableLyricsRestrictions();
    }

    @Override
    public MXMServiceFloatingBubbles.LyricsRestriction getSyncMode() {
        return bubbleService.getFooterAdsExpandableLyricsRestrictions();
    }

    @Override
    public long getSyncCooldownMillis() {
        // Read by shouldExpand as the minimum first-line time on the synced path.
        return bubbleService.getFooterAdsExpandableIntroMinTime();
    }

    @Override
    public long getClickGraceMillis() {
        return bubbleService.getFooterAdsExpandableIntroMaxDuration();
    }

    @Override
    public long getSyncShowCooldown() {
        return bubbleService.getFooterAdsExpandableIntroGracePeriodMillis();
    }

    @Override
    public int getSyncMinScrobbles() {
        return bubbleService.getFooterAdsExpandableIntroMinScrobbled();
    }

    @Override
    public long getSyncWaitMillis() {
        // Read by shouldExpand as the minimum line start time on the unsynced path.
        return bubbleService.getFooterAdsExpandableOutroMinTime();
    }

    @Override
    public long getRetryDelayMillis() {
        return bubbleService.getFooterAdsExpandableOutroMaxDuration();
    }

    @Override
    public long getClickCooldownMillis() {
        return bubbleService.getFooterAdsExpandableOutroGracePeriodMillis();
    }

    @Override
    public int getClickScrobbleMin() {
        return bubbleService.getFooterAdsExpandableOutroMinScrobbled();
    }

    @Override
    public long getShowCooldownMillis() {
        return bubbleService.getFooterAdsExpandableGracePeriodMillis();
    }

    @Override
    public int getMinScrobbles() {
        return bubbleService.getFooterAdsExpandableMinScrobbled();
    }

    @Override
    public String getPrefsName() {
        // A preference file name kept separate for this manager's inherited state.
        return "FooterAdsManager_pref";
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public void setPausedFor(String caller) {
        // The footer is paused whenever the inherited check reports the caller as blocked.
        setPaused(!isNotBlocked(caller));
    }

    /**
     * The slide starts first; setPaused then runs at once, and while an ad is still held it also
     * sets the footer GONE immediately.
     */
    public void hideFooter() {
        hideFooterAnimated(true);
        setPaused(true);
    }

    /**
     * Always unpauses. Only when the timeout is not -1 and instant is false is a refresh posted
     * after the timeout, and it runs only if the footer is still not visible by then. The Handler
     * uses the calling thread's looper.
     */
    public void showFooterDelayed(boolean instant) {
        setPaused(false);

        long dealy = TrackActionsManager.getFooterTimeoutMillis(TrackActionsManager.DisplayLocation.FLOATING_FOOTER_VIEW);

        if (dealy != -1 && !instant) {
            // delay footer to show.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if (!isFooterVisible())
                                refresh();
                        }
                    },
                    dealy);
        }
    }

    /**
     * Holds the footer listener weakly. A click is reported as onAdLoaded(null), and nothing
     * happens once the listener has been collected.
     */
    static class WeakFooterCallback extends AdEventTracker {
        private WeakReference<FooterListener> footerListenerRef;

        WeakFooterCallback(AdPlacement adPlacement, NativeAdFetcher.AdSource adSource, FooterListener listener) {
            super(adPlacement, adSource);
            footerListenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void notifyClicked(Object data, AdNetwork adNetwork) {
            FooterListener listener = footerListenerRef.get();

            if (listener == null) {
                return;
            }

            listener.onAdLoaded(null);
        }
    }
}
