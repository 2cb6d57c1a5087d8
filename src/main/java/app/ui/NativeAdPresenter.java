/*
 * Loads one native ad through NativeAdFetcher and binds it into views inflated once from a
 * ViewStub. loadAds hands the request to AdLoadListener, whose handleAds passes the first ad to
 * bindAd, which fills the views, optionally animates the swap and registers click tracking. When
 * the subclass gives a positive refresh interval, a WeakHandler timer reruns loadAds, while the
 * loading flag keeps requests from overlapping. Context and stub are held weakly, and destroy
 * clears them together with the listener and the current ad. Subclasses supply placement,
 * animations, refresh interval and the enabled and visible gates.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.landalor.android.model.service.MXMServiceAppAds;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;

public abstract class NativeAdPresenter {

    /**
     * Ad currently bound to the views; it is unregistered before another ad replaces it.
     */
    private NativeAd currentAd;
    WeakReference<Context> contextRef;
    WeakReference<ViewStub> stubRef;

    private AdViews views;
    private AdEventListener listener;
    private boolean autoRefreshing;
    private WeakHandler refreshTimer;
    private boolean loading;
    MXMServiceAppAds ads;
    /**
     * When false, the first bind after inflation skips the show and hide animations even if both
     * are provided.
     */
    private boolean reuseViews;
    /**
     * True only during the bindAd call that inflated the views, so the animation choice can tell a
     * fresh inflation apart.
     */
    private boolean viewsInflated;
    /**
     * Result of the last AdMob AdChoices check; it picks both the sponsored icon and what a tap on
     * the sponsored area opens.
     */
    private boolean adChoicesShown;

    NativeAdPresenter(final Context context, final MXMServiceAppAds ads, final ViewStub stub, final boolean reuseViews) {
        initialize(context, ads, stub, reuseViews);
    }

    /**
     * Can be called again to rebind the presenter; it builds a new refresh timer, so callbacks
     * posted on the old timer are not removed by stopAutoRefresh.
     */
    public void initialize(final Context context, final MXMServiceAppAds ads, final ViewStub stub, final boolean reuseViews) {
        // Stores the application context rather than the passed one, so the presenter never
        // references an Activity, even weakly.
        this.contextRef = new WeakReference<>(context != null ? context.getApplicationContext() : null);
        this.stubRef = new WeakReference<>(stub);
        this.ads = ads;
        this.refreshTimer = new WeakHandler();
        this.reuseViews = reuseViews;
    }

    /**
     * Each track method logs the ad title, or a fallback text when the ad is null or not a
     * NativeAd, then reports its analytics action.
     */
    private void trackImpression(final Ad ad) {
        AppLogger.debug(getLogTag(), "[IMPRESSION]: " + ((ad != null && ad instanceof NativeAd) ? ((NativeAd) ad).getAdTitle() : "error fetching ad info"));
        reportEvent("impression");
    }

    private void trackShowed(final Ad ad) {
        AppLogger.debug(getLogTag(), "[SHOWED]: " + ((ad != null && ad instanceof NativeAd) ? ((NativeAd) ad).getAdTitle() : "error fetching ad info"));
        reportEvent("showed");
    }

    private void trackClicked(final Ad ad) {
        AppLogger.debug(getLogTag(), "[CLICKED]: " + ((ad != null && ad instanceof NativeAd) ? ((NativeAd) ad).getAdTitle() : "error fetching ad info"));
        reportEvent("clicked");
    }

    private void trackTooFrequent(final AdError e) {
        AppLogger.debug(getLogTag(), "[ERROR TOO FREQUENT]: " + (e != null ? e.getErrorMessage() : "error fetching ad info"));
        reportEvent("error_too_frequent");
    }

    private void trackServerError(final AdError e) {
        AppLogger.debug(getLogTag(), "[ERROR SERVER]: " + (e != null ? e.getErrorMessage() : "error fetching ad info"));
        reportEvent("error_server");
    }

    private void trackInternalError(final AdError e) {
        AppLogger.debug(getLogTag(), "[ERROR INTERNAL]: " + (e != null ? e.getErrorMessage() : "error fetching ad info"));
        reportEvent("error_internal");
    }

    private void logError(final AdError e) {
        AppLogger.debug(getLogTag(), "[ERROR]: " + (e != null ? e.getErrorMessage() : "error fetching ad info"));
    }

    /**
     * Sends an "ads_app" event labelled with the ad unit id and the value -1, but only while the
     * context reference is still alive, so nothing is sent after destroy.
     */
    public void reportEvent(final String action) {
        if (contextRef != null && contextRef.get() != null) {
            AnalyticsHelper.sendEvent("ads_app", action, getAdUnitId(), Long.valueOf(-1));
        }
    }

    public void loadAds(final AdPlacement placement) {

        // Skips the request while one is in flight, or when the subclass reports ads disabled or
        // the slot not visible.
        if (loading || !isAdsEnabled() || !isVisibleForAds()){
            return;
        }

        if (contextRef != null && contextRef.get() != null) {
            // Set before the request. Every AdLoadListener callback clears it again; if the
            // context is gone, it is never set.
            loading = true;
            NativeAdFetcher.getInstance(contextRef.get()).loadAds(1, new AdLoadListener(), EnumSet.of(NativeAd.MediaCacheFlag.ICON), placement);
        }
    }

    /**
     * Binds a loaded ad: inflates the views on first use, swaps the current ad, fills the views
     * with or without animation, registers the clickable views and makes the container visible.
     */
    private void bindAd(final NativeAd currentAd) {
        if (currentAd == null) {
            return;
        }

        viewsInflated = false;
        // A ViewStub inflates only once, so the views are created on the first bind and reused
        // afterwards. If inflation throws, the ad is dropped and the current ad is left untouched.
        if (views == null) {
            try {
                this.views = new AdViews(stubRef);
                viewsInflated = true;
            } catch (final Exception e) {
                e.printStackTrace();
                return;
            }
        }

        // Detaches the previous ad from the container so it stops receiving its clicks and
        // impressions.
        if (this.currentAd != null) {
            this.currentAd.unregisterView();
        }
        this.currentAd = currentAd;

        final AnimatorSet showAnimation = getShowAnimation();
        final AnimatorSet hideAnimation = getHideAnimation();
        final boolean animateTransition = showAnimation != null && hideAnimation != null;

        // Fills the views directly when either animation is missing, or when the views were just
        // inflated and reuse is off. Otherwise a visible container runs hide, then fills the views
        // and runs show. A hidden one is filled at once and then runs show.
        if (!animateTransition || (viewsInflated && ! reuseViews)) {
            populateViews(this.currentAd);
        } else {
            if (views.container.getVisibility() == View.VISIBLE) {
                hideAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        populateViews(NativeAdPresenter.this.currentAd);
                        showAnimation.start();
                    }
                });
                hideAnimation.start();
            } else {
                populateViews(this.currentAd);
                showAnimation.start();
            }
        }

        // The icon, body and call to action are always clickable, and the media view is added only
        // when the layout has one. The tags name each element for the registration below.
        final ArrayList<View> clickableViews = new ArrayList<>();
        views.icon.setTag("ad_icon");
        clickableViews.add(views.icon);
        if (NativeAdFetcher.getInstance(contextRef.get()).isCachedAdValid(currentAd, getPlacement())) {
            views.body.setTag("ad_body");
        }
        clickableViews.add(views.body);
        views.callToAction.setTag("ad_cta");
        clickableViews.add(views.callToAction);
        if(views.mediaView != null) {
            views.mediaView.setTag("ad_image");
            clickableViews.add(views.mediaView);
        }

        // Ads that carry extra data are registered through UnifiedNativeAd, with an AdCallback
        // that forwards clicks to the listener. All other ads get an AdListener here, and the
        // container and clickable views are registered with the ad itself.
        if (BaseNativeAd.hasExtraData(this.currentAd)) {
            final BaseNativeAd baseAd = (BaseNativeAd) this.currentAd;
            UnifiedNativeAd.registerView(baseAd.getExtraData(), views.container, clickableViews, null, new AdCallback(getPlacement(), baseAd.getAdSource(), NativeAdPresenter.this.listener), getPlacement().toString());
        } else {
            this.currentAd.setAdListener(new AdListener() {
                @Override
                public void onError(final Ad ad, final AdError error) {
                }

                @Override
                public void onAdClicked(final Ad ad) {
                    // The native ad was clicked.
                    trackClicked(ad);
                    if (NativeAdPresenter.this.listener != null) {
                        NativeAdPresenter.this.listener.onAdClicked(ad);
                    }
                }

                @Override
                public void onLoggingImpression(final Ad ad) {
                    trackImpression(ad);
                }

                @Override
                public void onAdLoaded(final Ad ad) {
                }
            });

            this.currentAd.registerViewForInteraction(views.container, clickableViews);
        }

        // Runs after registration, since the AdChoices check inspects the container that
        // registration may have changed.
        updateAdChoices();
        views.container.setVisibility(View.VISIBLE);

       // Keeps at least one ad cached for this placement, so the next load can be served without
       // waiting.
       ensureCachedAds();
    }

    /**
     * Shows a 12dp adchoice icon on the left of the sponsored text when AdChoices is shown.
     * Otherwise it passes null, which removes any icon set earlier.
     */
    private void updateAdChoices() {
        adChoicesShown = AdChoiceHelper.hideAdMobAdChoice(views.container);
        Drawable icon = null;
        if (contextRef != null && contextRef.get() != null && this.adChoicesShown) {
            final int size = (int) ViewUtils.dpToPx(12, contextRef.get());
            icon = ResourcesCompat.getDrawable(contextRef.get().getResources(),
                    R.drawable.adchoice, contextRef.get().getTheme());
            if (icon != null) {
                icon.setBounds(0, 0, size, size);
            }
        }
        if (views.sponsoredText != null) {
            views.sponsoredText.setCompoundDrawables(icon, null, null, null);
        }
    }

    /**
     * Copies the ad's icon, text and call to action into the views and sets up the sponsored
     * area's tap. It also schedules a single onAdShowed just before the container is next drawn.
     */
    private void populateViews(final NativeAd ad) {
        if (ad == null) {
            return;
        }
        if (views.icon != null) {
            int visibility = View.GONE;
            // The icon stays GONE unless the ad has an icon URL and the download call does not
            // throw.
            if (ad.getAdIcon() != null && ad.getAdIcon().getUrl() != null) {
                try {
                    NativeAd.downloadAndDisplayImage(ad.getAdIcon(), views.icon);
                    visibility = View.VISIBLE;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            views.icon.setVisibility(visibility);
        }
        if (views.body != null) {
            // The body text is built from the title and the body. An empty title shows the body
            // alone, and a title under 50 characters gets the body appended. For example, "Fast
            // VPN" with body "Secure browsing" becomes "Fast VPN - Secure browsing", while a
            // 60-character title is shown as it is.
            String description = ad.getAdTitle();
            if (TextUtils.isEmpty(description)) {
                description = ad.getAdBody();
            } else if (description.length() < 50 && !TextUtils.isEmpty(ad.getAdBody())) {
                description = description + " - " + ad.getAdBody();
            }

            views.body.setText(description);
        }
        if (views.callToAction != null) {
            views.callToAction.setText(ViewUtils.applyLetterSpacing(ad.getAdCallToAction(), 1.0F));
        }
        // A tap first notifies the listener. It then opens the AdChoices page when AdChoices is
        // shown, or the "why showing ads" URL otherwise, and any failure is only printed.
        if (views.sponsoredLayout != null) {
            views.sponsoredLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (NativeAdPresenter.this.listener != null) {
                        NativeAdPresenter.this.listener.onAdInfoClicked();
                    }
                    if (contextRef != null && contextRef.get() != null) {
                        try {
                            if (adChoicesShown) {
                                AdChoiceHelper.openAdChoicePage(contextRef.get());
                            } else {
                                final Intent whyShowingIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(contextRef.get().getResources().getString(R.string.url_why_showing_ads)));
                                ViewUtils.startActivitySafely(contextRef.get(), whyShowingIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        if(views.mediaView != null) {
            views.mediaView.setNativeAd(ad);
        }

        if (views.container != null) {
            final ViewTreeObserver observer = views.container.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so onAdShowed fires once for each
                    // populateViews call. It returns true so the frame is still drawn.
                    views.container.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (listener != null) {
                        listener.onAdShowed(ad);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Timer task that simply reloads ads for the placement. A failure is logged so it cannot
     * escape into the handler.
     */
    class AutoRefreshTask implements Runnable {

        private AutoRefreshTask() {
        }

        @Override
        public void run() {
            try {
                loadAds(getPlacement());
            } catch (final Exception e) {
                AppLogger.errorWithThrowable(getLogTag(), "Problem during auto-refresh", e);
            }
        }
    }

    /**
     * Replaces any pending refresh with one due in millis. The log shows whole seconds, so 30000
     * ms appears as "30s" and 1500 ms as "1s".
     */
    private synchronized void startAutoRefresh(final long millis) {
        AppLogger.debug(getLogTag(), "Autorefresh is enable, refreshing in " + millis / 1000 + "s.");
        this.autoRefreshing = true;
        this.refreshTimer.removeCallbacksAndMessages(null);
        this.refreshTimer.postDelayed(new AutoRefreshTask(), millis);
        ensureCachedAds();
    }

    /**
     * Counts the cached ads under both the placement's position string and its placement key. If
     * the sum is below one, it asks the fetcher to cache one more ad with icons. For example,
     * counts of 0 and 0 trigger a request, while 0 and 1 do not.
     */
    private void ensureCachedAds() {
        // without cache, nothing to do here
        final MXMServiceAppAds ads = ConfigManager.getService(ServiceType.APPADS).getAppAds();
        if (ads == null || !ads.isCacheEnabled()) {
            return;
        }

        try {
            final NativeAdFetcher fetcher = NativeAdFetcher.getInstance(contextRef.get());
            final int available = fetcher.getCachedAdCount(getPlacement().getAdsPositionString()) + fetcher.getCachedAdCount(fetcher.getPlacementKey(getPlacement()));
            final int needed = 1;

            if(available < needed) {
                AppLogger.debug(getLogTag(), "Cache check: need to cache extra ads!");
                NativeAdFetcher.getInstance(contextRef.get()).cacheAdsWithTypes(needed, EnumSet.of(NativeAd.MediaCacheFlag.ICON), getPlacement());
            } else {
                AppLogger.debug(getLogTag(), "Cache check: " + available + " ads already available, no new requests!");
            }
        } catch (final Exception e) {
            AppLogger.errorWithThrowable(getLogTag(), "Error while caching ads", e);
        }
    }

    /**
     * A zero or negative interval turns auto-refresh off.
     */
    private boolean hasRefreshInterval() {
        return getRefreshInterval() > 0;
    }

    /**
     * Receives the outcome of loadAds. Every callback clears the loading flag, so the next loadAds
     * call, whether from the timer or a caller, can proceed.
     */
    class AdLoadListener implements AdsLoadListener {

        private AdLoadListener() {
        }

        @Override
        public void onAdsLoaded(final ArrayList<NativeAd> ads) {
            loading = false;
            handleAds(ads);
        }

        @Override
        public void onAdsRetrieved(final ArrayList<NativeAd> ads) {
            loading = false;
            handleAds(ads);
        }

        @Override
        public void onAdsError(final AdError error) {
            loading = false;
            try {
                // Codes 1002, 2000 and 2001 each report their own analytics action. Any other code
                // is only logged. The listener is told about the error in every case, with a null
                // ad.
                switch (error.getErrorCode()) {
                    case 1002:
                        trackTooFrequent(error);
                        break;
                    case 2000:
                        trackServerError(error);
                        break;
                    case 2001:
                        trackInternalError(error);
                        break;
                    default:
                        logError(error);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onAdError(null, error);
            }
        }

        /**
         * Only clears the flag; no retry or refresh is scheduled here.
         */
        @Override
        public void onRetryAfter(final long time) {
            loading = false;
        }

        /**
         * Only the first ad in the list is bound. The next auto-refresh is scheduled only when the
         * list is non-empty, so an empty result stops the refresh cycle.
         */
        private void handleAds(final ArrayList<NativeAd> ads) {
            if (ads != null && ads.size() > 0) {
                final NativeAd loaded = ads.get(0);
                if (loaded != null) {
                    bindAd(loaded);
                    trackShowed(loaded);
                    if (listener != null) {
                        listener.onAdImpression(loaded);
                    }
                }
                if(hasRefreshInterval()) {
                    startAutoRefresh(getRefreshInterval());
                }
            }
        }
    }

    /**
     * Callbacks for the host screen. onAdShowed fires when the filled views are about to draw, and
     * onAdImpression fires right after an ad is bound.
     */
    public interface AdEventListener {

        void onAdClicked(Ad ad);

        void onAdShowed(Ad ad);

        void onAdInfoClicked();

        void onAdImpression(Ad ad);

        void onAdError(Ad ad, AdError error);
    }

    /**
     * Holds the views inflated from the stub and found by the native ad ids; views missing from
     * the layout stay null.
     */
    public static class AdViews {

        private ImageView icon;
        private TextView body;
        private TextView callToAction;
        private TextView sponsoredText;
        private ViewGroup container;
        private ViewGroup sponsoredLayout;
        private MediaView mediaView;

        /**
         * Inflates the stub with the application context. From Jelly Bean on this goes through
         * setLayoutInflater; on older versions it sets the superclass's mContext field by
         * reflection.
         */
        AdViews(final WeakReference<ViewStub> stubRef) {
            final ViewStub stub = stubRef != null ? stubRef.get() : null;
            if (stub != null) {
                final Context context = stub.getContext().getApplicationContext();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    stub.setLayoutInflater(LayoutInflater.from(context));
                } else {
                    try {
                        final Field f = stub.getClass().getSuperclass().getDeclaredField("mContext");
                        f.setAccessible(true);
                        f.set(stub, context);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                // The inflated container takes the stub's id, so it can still be found under that
                // id once it replaces the stub.
                this.container = (ViewGroup) stub.inflate();
                this.container.setId(stub.getId());
            }

            this.icon = (ImageView) container.findViewById(R.id.native_ad_icon);
            this.callToAction = (TextView) container.findViewById(R.id.native_ad_call_to_action);
            this.body = (TextView) container.findViewById(R.id.native_ad_description);
            this.sponsoredText = (TextView) container.findViewById(R.id.native_ad_txt_sponsored);
            this.sponsoredLayout = (ViewGroup) container.findViewById(R.id.native_ad_sponsored_layout);
            this.mediaView = (MediaView) container.findViewById(R.id.native_ad_media);

            TypefaceHelper.applyTypeface(this.body, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
            TypefaceHelper.applyTypeface(this.sponsoredText, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
            TypefaceHelper.applyTypefaceWithBold(this.callToAction, TypefaceHelper.FontAsset.ROBOTO_MEDIUM, true);
        }

        public ViewGroup getContainer() {
            return container;
        }
    }

    /**
     * Click forwarding for ads registered through UnifiedNativeAd. The listener is held weakly, so
     * a collected listener just ends the notification.
     */
    static class AdCallback extends AdEventTracker {

        private WeakReference<AdEventListener> listenerRef;

        AdCallback(final AdPlacement placement, final NativeAdFetcher.AdSource source, final AdEventListener listener) {
            super(placement, source);
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void notifyClicked(final Object ad, final AdNetwork adNetwork) {
            final AdEventListener listener = listenerRef.get();
            if (listener == null) {
                return;
            }
            listener.onAdClicked(ad instanceof Ad ? (Ad) ad : null);
        }
    }

    /**
     * Refresh delay in milliseconds; zero or less disables auto-refresh.
     */
    public abstract long getRefreshInterval();

    public abstract String getLogTag();

    /**
     * Returning null from this or getHideAnimation makes bindAd fill the views without animation.
     */
    public abstract AnimatorSet getShowAnimation();

    /**
     * Used for cache validity, the ad-cache keys, the refresh reloads and the registration label.
     */
    protected abstract AdPlacement getPlacement();

    public abstract boolean isAdsEnabled();

    public AdViews getViews() {
        return views;
    }

    public void setListener(final AdEventListener listener) {
        this.listener = listener;
    }

    public abstract AnimatorSet getHideAnimation();

    public abstract String getAdUnitId();

    /**
     * Checked by loadAds together with isAdsEnabled; when it is false, no request is made.
     */
    public abstract boolean isVisibleForAds();

    /**
     * Drops every pending refresh callback on the timer and cancels both animations.
     */
    public synchronized void stopAutoRefresh() {
        autoRefreshing = false;
        this.refreshTimer.removeCallbacksAndMessages(null);

        final AnimatorSet show = getShowAnimation();
        if (show != null) {
            show.cancel();
        }
        final AnimatorSet hide = getHideAnimation();
        if (hide != null) {
            hide.cancel();
        }
        AppLogger.debug(getLogTag(), "Autorefresh is disabled");
    }

    /**
     * Stops the refresh and clears the weak references and the listener. Later loadAds and
     * reportEvent calls then find no context and do nothing; exceptions are printed, not thrown.
     */
    public void destroy() {
        AppLogger.debug(getLogTag(), "destroy");
        try {
            stopAutoRefresh();

            if (contextRef != null) {
                contextRef.clear();
            }
            if (stubRef != null) {
                stubRef.clear();
            }
            currentAd = null;
            listener = null;
            ads = null;
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
