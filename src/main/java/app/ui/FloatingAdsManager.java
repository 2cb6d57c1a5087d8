/*
 * Loads one native ad at a time for the floating bubble through NativeAdFetcher, keeps it with its
 * load time, and builds the on-screen view for it. maybeRequestAd starts a fetch only when no
 * fresh ad is held and none is in flight. requestNewAd detaches the previous ad, and the fetch
 * callbacks set the adLoaded, adLoadTime and requestPending flags that hasFreshAd and
 * isRequestPending read. createAdView picks a layout from the ad text and hands off to buildView,
 * which keeps a weak reference to the view for the view getters. Many overridden settings come
 * from the bubble service, others are fixed constants, and destroy() stops later loads from taking
 * effect.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.landalor.android.model.service.MXMServiceFloatingBubbles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FloatingAdsManager extends AbstractAdsManager {

    private static final String TAG = "FloatingAdsManager";

    public interface AdListener extends AbstractAdsManager.AdListener {}

    /**
     * adLoaded and adLoadTime describe the held ad; requestPending is true from requestNewAd until
     * a callback; destroyed blocks further requests; titleOnlyLayout records createAdView's
     * choice; busy is whatever maybeRequestAd, requestNewAd or setBusy last stored.
     */
    protected boolean adLoaded, destroyed, requestPending, titleOnlyLayout, busy;

    protected final long adExpiryMillis;
    protected FloatingAdsManager.AdListener listener;

    protected NativeAd nativeAd;

    /**
     * Wall-clock time in ms when the current ad arrived, 0 when none; hasFreshAd measures its age
     * against System.currentTimeMillis().
     */
    protected long adLoadTime;

    /**
     * Weak, so the manager does not keep the inflated ad view alive; the view getters return null
     * once it is collected or if none was built.
     */
    protected WeakReference<FloatingNativeAdView> viewRef;

    public FloatingAdsManager(
            Context context,
            MXMServiceFloatingBubbles service,
            LyricsController callback) {
        super(context, service, callback);

        // 3,300,000 ms is 55 minutes, the same limit hasFreshAd checks against.
        adExpiryMillis = 3300000;
    }

    /**
     * Both paths store sourceUser as the busy flag, because requestNewAd sets it as well. Example:
     * with an ad loaded 10 minutes ago hasFreshAd is true, so no fetch starts and only busy
     * changes.
     */
    public void maybeRequestAd(boolean sourceUser){
        if(!hasFreshAd() && !isRequestPending()) {
            requestNewAd(sourceUser);
        } else {
            setBusy(sourceUser);
        }
    }

    public void requestAd() {
        maybeRequestAd(false);
    }

    public void requestNewAd(final boolean sourceUser) {
        // After destroy() no request is made and all flags are left as they are.
        if(destroyed) return;

        setBusy(sourceUser);

        // The fetcher needs the application context, so a cleared context reference ends the call
        // with no ad loaded; requestPending has not been set at this point.
        if (contextRef == null || contextRef.get() == null) {
            AppLogger.warn(TAG, "[ERROR] Unable to request ads, something is null..");
            adLoaded = false;
            return;
        }

        // The previous ad is detached so its listeners and registered view stop receiving events;
        // it stays in nativeAd until a new one replaces it, but hasFreshAd reports false once
        // adLoaded is cleared below.
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.setOnTouchListener(null);
            nativeAd.unregisterView();
        }

        // Clearing these first makes hasFreshAd false and isRequestPending true for the whole
        // fetch, so maybeRequestAd will not start a second one meanwhile.
        adLoaded = false;
        adLoadTime = 0;
        requestPending = true;

        AppLogger.debug(TAG, "[REQUESTING]: new ad request started...");

        // Asks for one ad for the floating bubble placement; loaded and retrieved results both go
        // through the same handler.
        NativeAdFetcher.getInstance(contextRef.get().getApplicationContext())
                .loadAdsDefault(1, new AdsLoadListener() {

                    @Override
                    public void onAdsLoaded(ArrayList<NativeAd> nativeAds) {
                        handleLoadedAds(nativeAds);
                    }

                    @Override
                    public void onAdsRetrieved(ArrayList<NativeAd> nativeAds) {
                        handleLoadedAds(nativeAds);
                    }

                    // A failure clears requestPending and the load state, so the next
                    // maybeRequestAd may fetch again; the listener gets the SDK error with a null
                    // ad.
                    @Override
                    public void onAdsError(AdError error) {
                        AppLogger.debug(TAG, "[ERROR]: " + error.getErrorMessage() + ", " + error.getErrorCode());
                        requestPending = false;
                        adLoaded = false;
                        adLoadTime = 0;

                        if (listener != null)
                            listener.onAdError(null, error);
                    }

                    // The wait hint is only logged; nothing is scheduled here, and requestPending
                    // is cleared so a later call may try again.
                    @Override
                    public void onRetryAfter(long timeMillis) {
                        AppLogger.debug(TAG, "[IGNORED]: wait more " + timeMillis + " seconds.");
                        requestPending = false;
                        adLoaded = false;
                        adLoadTime = 0;
                    }

                    private void handleLoadedAds(ArrayList<NativeAd> nativeAds) {
                        // A null or empty result, or one arriving after destroy(), clears the
                        // pending flag and returns here.
                        if (destroyed || nativeAds == null || nativeAds.size() == 0) {
                            requestPending = false;
                            adLoaded = false;
                            return;
                        }

                        // Only the first ad in the list is kept, and adLoadTime starts its
                        // freshness window from now.
                        nativeAd = nativeAds.get(0);
                        adLoaded = true;
                        adLoadTime = System.currentTimeMillis();
                        requestPending = false;
                        onAdReady(nativeAd);
                        if (listener != null)
                            listener.onAdClicked(nativeAd);
                    }
                }, AdPlacement.FLOATING_BUBBLE);
    }

    public void refresh() {
        requestNewAd(false);
    }

    /**
     * Fresh means an ad is held, marked loaded and younger than 3,300,000 ms. Example: loaded at
     * t=0, it is fresh at t=3,299,999 and stale at t=3,300,000.
     */
    public boolean hasFreshAd() {
        return nativeAd != null && adLoaded &&
                System.currentTimeMillis() - adLoadTime < 3300000L;
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    /**
     * Without a current ad this only logs and sets destroyed.
     */
    public void destroy() {
        AppLogger.debug(TAG, "Destroy() called on FloatingAdsManager");
        // Set before anything else, so a fetch already in flight is discarded when its result
        // arrives and later requestNewAd calls return at once.
        destroyed = true;
        if (nativeAd != null) {
            nativeAd.setAdListener(null);
            nativeAd.setOnTouchListener(null);
            nativeAd.unregisterView();
            // The ad is destroyed and dropped, so hasFreshAd, getNativeAd and getAdIconUrl report
            // nothing afterwards.
            nativeAd.destroy();
            nativeAd = null;
            setBusy(false);
        }
    }

    /**
     * Inflates a FloatingNativeAdView for the ad and remembers it weakly for the view getters.
     * Click handling goes on the held nativeAd: plain ads get an SDK listener, ads carrying extra
     * data get an AdEventTracker bound to the root view. Any exception is printed and null
     * returned.
     */
    public View buildView(Context context, NativeAd ad, int resId) {
        try {
            // creates an inflated Facebook view
            FloatingNativeAdView view = new FloatingNativeAdView(context,
                    this,
                    ad,
                    bubbleService,
                    resId);

            viewRef = new WeakReference<FloatingNativeAdView>(view);

            // extract root view
            View root = view.getRootView();

            if (!BaseNativeAd.hasExtraData(nativeAd)) {
                // set an ad listener to receive events
                nativeAd.setAdListener(new com.facebook.ads.AdListener() {

                    @Override
                    public void onError(Ad ad, AdError error) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        onAdClickedEvent(ad);

                        if (listener != null)
                            listener.onAdLoaded(ad);
                    }

                });
            } else {
                BaseNativeAd ad2 = ((BaseNativeAd) nativeAd);
                UnifiedNativeAd.bindListeners(root, ad2.getExtraData(),
                        new AdEventTracker(AdPlacement.FLOATING_BUBBLE, ad2.getAdSource()) {
                            @Override
                            protected void notifyClicked(Object sourceAd, AdNetwork adNetwork) {
                                // A click on an extra-data ad starts a new request at once,
                                // passing on the current busy flag.
                                requestNewAd(isBusy());

                                if (listener != null)
                                    listener.onAdLoaded(sourceAd);
                            }

                        });
            }

            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Picks the title-only layout when the title has at least 20 characters, equals the body, or
     * the body is empty; otherwise the title-and-body layout. Example: title "Play now" (8 chars)
     * with body "Free game" gives the full layout, while a 25-character title gives title-only. A
     * null ad leaves resId at -1 and titleOnlyLayout false.
     */
    public View createAdView(Context context, NativeAd ad) {
        int resId = -1;
        titleOnlyLayout = false;

        if (ad != null) {
            // select layout depending on ad content
            if ((!TextUtils.isEmpty(ad.getAdTitle()) &&
                    ad.getAdTitle().length() >= 20) ||
                    (!TextUtils.isEmpty(ad.getAdTitle()) &&
                            ad.getAdTitle().equals(ad.getAdBody())) ||
                    TextUtils.isEmpty(ad.getAdBody())) {
                resId = R.layout.floating_layout_fb_native_ads_white_title_only;
                titleOnlyLayout = true;
            } else {
                resId = R.layout.floating_layout_fb_native_ads_white;
                titleOnlyLayout = false;
            }
        }

        return buildView(context, ad, resId);
    }

    /**
     * Each view getter goes through the weak reference; a missing reference, a collected view or
     * any other exception yields null.
     */
    public View getTitleView() {
        try {
            return viewRef.get().getTitleView();
        } catch(Exception e) {
            return null;
        }
    }

    public View getBodyView() {
        try {
            return viewRef.get().getBodyView();
        } catch(Exception e) {
            return null;
        }
    }

    public View getCtaView() {
        try {
            return viewRef.get().getCtaView();
        } catch(Exception e) {
            return null;
        }
    }

    public View getSponsoredLayout() {
        try {
            return viewRef.get().getSponsoredLayout();
        } catch(Exception e) {
            return null;
        }
    }

    public View getMediaView() {
        try {
            return viewRef.get().getMediaView();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Reached from a tap on the sponsored label in FloatingNativeAdView, and passed to the
     * listener as onAdClosed.
     */
    public void notifyClick() {
        if (listener != null)
            listener.onAdClosed();
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setListener(FloatingAdsManager.AdListener listener) {
        this.listener = listener;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    /**
     * Returns the icon URL only while the ad is fresh and has an icon, null otherwise.
     */
    public String getAdIconUrl() {
        if (hasFreshAd() &&
                nativeAd.getAdIcon() != null) {
            return nativeAd.getAdIcon().getUrl();
        }

        return null;
    }

    /**
     * True only when the service gives a positive skip delay and bubble ad auto-focus is on.
     */
    public boolean isAdEnabled() {
        return bubbleService.getCanSkipAdsAfterMillis() > 0 &&
                bubbleService.isBubbleAdsAutoFocus();
    }

    /**
     * Narrows the service's skip delay to int with a plain cast.
     */
    public int getDelaySeconds() {
        return (int) bubbleService.getCanSkipAdsAfter();
    }

    /**
     * Shows the ad-choice icon instead of the sponsored icon when isEnabled() is true; does
     * nothing before a view is built or after it is collected.
     */
    public void updateAdChoice() {
        if (viewRef != null && viewRef.get() != null)
            viewRef.get().setAdChoiceVisible(isEnabled());
    }

    /**
     * Adds to the base checks a live context and, for sync-related events only, a fresh ad; a
     * non-sync event may pass without one.
     */
    @Override
    protected boolean canShowAd(boolean eventIsSyncRelated, String key) {
        return contextRef != null && contextRef.get() != null &&
                super.canShowAd(eventIsSyncRelated, key) &&
                (hasFreshAd() || !eventIsSyncRelated);
    }

    @Override
    public String getPrefsName() {
        return "FloatingAdsManager_pref";
    }

    @Override
    public boolean isBubbleAdsEnabled() {
        // Gated on MxmApplication.canUseServices() rather than on a bubble service setting.
        return MxmApplication.canUseServices();
    }

    @Override
    public boolean isSyncedAdsEnabled() {
        return bubbleService.isFooterAdsRefreshEnabled();
    }

    @Override
    public boolean isUnsyncedAdsEnabled() {
        return false;
    }

    @Override
    public MXMServiceFloatingBubbles.LyricsRestriction getSyncMode() {
        return bubbleService.getAdsLyricsRestrictions();
    }

    @Override
    public long getSyncWaitMillis() {
        return bubbleService.getIntroAdsMinTime();
    }

    @Override
    public long getShowCooldownMillis() {
        // Fixed at -1; the retry delay, click cooldown and click scrobble minimum below are fixed
        // at 0, while the other settings come from the bubble service.
        return -1;
    }

    @Override
    public long getSyncCooldownMillis() {
        return bubbleService.getGracePeriodBetweenAds();
    }

    @Override
    public long getSyncShowCooldown() {
        return bubbleService.getIntroAdsGracePeriodMillis();
    }

    @Override
    public int getSyncMinScrobbles() {
        return bubbleService.getIntroAdsMinScrobbledSongs();
    }

    @Override
    public long getRetryDelayMillis() {
        return 0;
    }

    @Override
    public long getClickCooldownMillis() {
        return 0;
    }

    @Override
    public long getClickGraceMillis() {
        return bubbleService.getIntroAdsMaxDuration();
    }

    @Override
    public int getClickScrobbleMin() {
        return 0;
    }

    @Override
    public int getMinScrobbles() {
        return bubbleService.getMinScrobbledSongsAds();
    }

    @Override
    public boolean isFilteredAdsEnabled() {
        return bubbleService.hasAdsLyricsRestrictions();
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
