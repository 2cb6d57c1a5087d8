/*
 * Shows a native ad in a footer under lyrics-style screens, with a "Remove Ads" prompt as the
 * fallback when no ad is shown. The host activity's class picks an ad placement, and remote config
 * decides whether that placement is on, how often ads refresh and how many ads may show before the
 * prompt appears. A load goes out through the shared NativeAdFetcher. AdLoadListener binds the
 * first returned ad and caches one more. VisibilityHandler then timers the next refresh. Lifecycle
 * events pause and resume refreshing, and a dark-mode listener recolours the texts.
 */
package com.landalor.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.landalor.android.activities.LyricsActivity;
import com.landalor.android.model.service.MXMServiceAppAds;
import com.wnafee.vector.compat.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.AdChoiceHelper;
import app.ui.AdNetwork;
import app.ui.AdPlacement;
import app.ui.AdsLoadListener;
import app.ui.PlblActivity;
import com.flurry.android.ads.FlurryAdNative;
import app.ui.BaseNativeAd;
import app.ui.ColorUtils;
import app.ui.ConfigManager;
import app.ui.CornerRoundedLayout;
import app.ui.DarkModeManager;
import app.ui.ExternalNotificationActivity;
import app.ui.ImageRoundingUtils;
import app.ui.InappHelper;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import app.ui.LyricsPaneActivity;
import app.ui.MxmApplication;
import app.ui.NativeAdFetcher;
import app.ui.PremiumPrompt;
import app.ui.PushNotificationActivity;
import app.ui.R;
import app.ui.ServiceType;
import app.ui.SpotifyHelper;
import app.ui.StoreActivity;
import app.ui.UnifiedNativeAd;
import app.ui.ViewUtils;
import app.ui.WeakHandler;

public class LyricsContainerFooterAdView extends FrameLayout implements LifecycleObserver {

    private ViewGroup premiumContainer;
    private TextView premiumTitleView;
    private TextView premiumDescView;

    private ViewGroup adContainer;
    private ViewGroup adViewChild;
    private CornerRoundedLayout iconContainer;
    private ImageView iconView;
    private ViewGroup textsContainer;
    private TextView titleView;
    private TextView descView;
    private TextView ctaView;
    private TextView sponsoredView;
    private View closeView;

    private VisibilityListener visibilityListener;
    private FooterClickListener footerClickListener;
    private AdLoadListener adLoadListener;
    private NoOpAdListener noOpListener;

    private NativeAdFetcher adManager;

    private VisibilityHandler visibilityHandler;

    private NativeAd nativeAd;
    private boolean paused;
    private AdPlacement placement;

    private static int shownCount = 0;
    private MXMServiceAppAds adsConfig;

    /**
     * Maps the host activity's class to a placement; any other context, or null, gives null, which
     * later makes isFooterEnabled return false and so blocks every refresh.
     */
    public static AdPlacement resolvePlacement(Context context) {
        if (context == null) return null;

        if (context instanceof LyricsActivity) {
            return AdPlacement.EXTERNAL_FOOTER;
        } else if (context instanceof ExternalNotificationActivity) {
            return AdPlacement.SCROBBLER_FOOTER;
        } else if (context instanceof PushNotificationActivity) {
            return AdPlacement.LYRICS_FOOTER;
        } else if (context instanceof LyricsPaneActivity) {
            return AdPlacement.MUSIC_ID_FOOTER;
        } else if (context instanceof PlblActivity) {
            // The same activity class yields one of two placements, depending on whether
            // SpotifyHelper reports Spotify available on the device.
            return SpotifyHelper.isSpotifyAvailable(context) ? AdPlacement.SPOTIFY_FOOTER : AdPlacement.PLAYER_FOOTER;
        }
        return null;
    }

    /**
     * An ad footer is enabled only when ads are on app-wide and the remote config flag for that
     * exact placement is on; a null placement is always disabled.
     */
    public static boolean isFooterEnabled(AdPlacement placement) {
        if (placement == null) return false;
        MXMServiceAppAds adsConfig = ConfigManager.getService(ServiceType.APPADS).getAppAds();
        if (!MxmApplication.isAdsEnabled()) return false;
        switch (placement) {
            case LYRICS_FOOTER:
                return adsConfig.getLyricsPlacement().isEnabled();
            case PLAYER_FOOTER:
                return adsConfig.getPlayerFooterPlacement().isEnabled();
            case SPOTIFY_FOOTER:
                return adsConfig.getSpotifyFooterPlacement().isEnabled();
            case SCROBBLER_FOOTER:
                return adsConfig.getScrobblerPlacement().isEnabled();
            case MUSIC_ID_FOOTER:
                return adsConfig.getMusicIdPlacement().isEnabled();
            case EXTERNAL_FOOTER:
                return adsConfig.getDefaultFooterPlacement().isEnabled();
        }
        return false;
    }

    public LyricsContainerFooterAdView(Context context) {
        super(context);
        init();
    }

    public LyricsContainerFooterAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LyricsContainerFooterAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The view observes its host's lifecycle only while attached, so onResume and onPause only
     * arrive during that time; a context that is not a LifecycleOwner gets no pause or resume at
     * all.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) getContext()).getLifecycle();
            lifecycle.addObserver(this);
        }
        // A fresh dark-mode listener is made on each attach; it is removed again on detach or on
        // the host's destroy.
        visibilityListener = new VisibilityListener(this);
        DarkModeManager.addListener(visibilityListener, false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        paused = false;
        // Refresh only when the footer holds no ad, no load is in flight and no timer message is
        // queued, so that resume does not start a second request alongside a pending one.
        if (!hasNativeAd() && !isRequestPending() && !visibilityHandler.isRefreshScheduled()) {
            refreshAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // While paused, refreshAd returns at once, so timer messages that fire in the background
        // cannot start loads.
        paused = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        DarkModeManager.removeListener(visibilityListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) getContext()).getLifecycle();
            lifecycle.removeObserver(this);
        }
        DarkModeManager.removeListener(visibilityListener);
    }

    /**
     * The order matters: the click listener must exist before inflateLayout attaches it, and the
     * placement is resolved from the context before any refresh can need it.
     */
    private void init() {
        adsConfig = ConfigManager.getService(ServiceType.APPADS).getAppAds();
        adManager = NativeAdFetcher.getInstance(getContext().getApplicationContext());

        visibilityHandler = new VisibilityHandler(this);
        adLoadListener = new AdLoadListener(this);
        noOpListener = new NoOpAdListener(this);

        footerClickListener = new FooterClickListener(this);

        initPlacement();

        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.lyrics_container_footer_ad_view, this, true);

        premiumContainer = findViewById(R.id.lyrics_container_footer_ad_view_get_premium);
        premiumContainer.setOnClickListener(footerClickListener);
        ImageRoundingUtils.setBackground(premiumContainer, ViewUtils.createRoundedDrawable
                (ColorUtils.getColor(getContext(), R.color.floating_get_premium),
                        ColorUtils.getColor(getContext(), R.color.white_50a), ViewUtils.dpToPx(4, getContext())));
        ImageRoundingUtils.setElevation(premiumContainer, ViewUtils.dpToPx(2, getContext()));
        premiumTitleView = findViewById(R.id.lyrics_container_footer_ad_view_get_premium_title);
        premiumDescView = findViewById(R.id.lyrics_container_footer_ad_view_get_premium_desc);

        adContainer = findViewById(R.id.lyrics_container_footer_ad_view);
        // The first child of the ad container is remembered at inflate time; reparentAdView uses
        // it to put the view tree back after it has been wrapped in another parent.
        adViewChild = (ViewGroup) adContainer.getChildAt(0);

        iconContainer = findViewById(R.id.lyrics_container_footer_ad_view_icon_container);
        iconContainer.setCornerRadius((int) ViewUtils.dpToPx(10, getContext()));
        iconView = findViewById(R.id.lyrics_container_footer_ad_view_icon);

        textsContainer = findViewById(R.id.lyrics_container_footer_ad_view_texts_container);
        titleView = findViewById(R.id.lyrics_container_footer_ad_view_title);

        descView = findViewById(R.id.lyrics_container_footer_ad_view_desc);

        ctaView = findViewById(R.id.lyrics_container_footer_ad_view_cta);
        ImageRoundingUtils.setBackground(ctaView,
                ViewUtils.createRoundedDrawable(Color.parseColor("#008ee8"), Color.WHITE,
                        ViewUtils.dpToPx(5, getContext())));

        sponsoredView = findViewById(R.id.lyrics_container_footer_ad_view_sponsored);

        closeView = findViewById(R.id.lyrics_container_footer_ad_view_close);
        closeView.setOnClickListener(footerClickListener);

        applyTheme(DarkModeManager.isDarkModeEnabled());
    }

    /**
     * Only the title, description, sponsored label and container background change with the theme;
     * the call-to-action button and premium prompt keep their fixed colours.
     */
    public void applyTheme(boolean dark) {
        final int descTextColor = dark ? ColorUtils.getColor(getContext(), R.color.white) : Color.parseColor("#262626");
        final int otherTextColor = dark ? ColorUtils.getColor(getContext(), R.color.white_60a) : Color.parseColor("#a4aab3");
        final int viewBackgroundColor = dark ? Color.BLACK : Color.parseColor("#EFEFF4");
        titleView.setTextColor(otherTextColor);
        descView.setTextColor(descTextColor);
        sponsoredView.setTextColor(otherTextColor);
        adContainer.setBackgroundColor(viewBackgroundColor);
    }

    private boolean isRequestPending() {
        return adLoadListener != null && adLoadListener.isLoading();
    }

    private boolean hasNativeAd() {
        return nativeAd != null;
    }

    /**
     * Clearing nativeAd makes hasNativeAd false, so a later onResume will request a new ad. The ad
     * area is left INVISIBLE rather than GONE, so it keeps its layout space under the prompt.
     */
    private void showFallback() {
        nativeAd = null;

        if (InappHelper.shouldShowAds(getContext())) {
            final String title;
            final String description;

            PremiumPrompt.StringSource textSource = new RemoveAdsLabel();
            title = PremiumPrompt.resolveTitle((PremiumPrompt.PairedStringSource) textSource);
            // RemoveAdsLabel has a null description, so with that source the description view is
            // hidden and only the title shows.
            description = PremiumPrompt.resolveDescription(textSource);

            premiumTitleView.setText(title);
            if (TextUtils.isEmpty(description)) {
                premiumDescView.setVisibility(GONE);
            } else {
                premiumDescView.setVisibility(VISIBLE);
                premiumDescView.setText(description);
            }

            premiumContainer.setVisibility(VISIBLE);
        }

        reparentAdView();
    }

    /**
     * shownCount is static, so every footer instance in the process counts towards the same limit.
     */
    private void incrementShownCount() {
        shownCount++;
    }

    private void resetShownCount() {
        shownCount = 0;
    }

    /**
     * For example, with a config minimum of 3: three bound ads raise shownCount to 3, the next
     * refreshAd sees 3 >= 3, shows the prompt and resets the count to 0. A minimum of 0 is reached
     * at once, and any negative value turns the limit off.
     */
    private boolean hasReachedLimit() {
        if (adsConfig == null || !InappHelper.shouldShowAds(getContext())) {
            return false;
        }

        int minShowed = adsConfig.getPremiumMinShowedAds();

        //No limit imposed
        if (minShowed < 0) return false;

        return shownCount >= minShowed;
    }

    /**
     * Any earlier ad has its views restored before the new ad is bound, so registerClickViews
     * always starts from adViewChild sitting directly inside adContainer.
     */
    private void bindNativeAd(NativeAd ad) {
        if (nativeAd != null) {
            // A previous ad is still bound: restore the view structure first
            reparentAdView();
        }

        nativeAd = ad;

        premiumContainer.setVisibility(GONE);

        adContainer.setVisibility(VISIBLE);

        /* [1] icons */
        NativeAd.Image adIcon = ad.getAdIcon();
        int iconWidth = 0;
        if (adIcon != null && !TextUtils.isEmpty(adIcon.getUrl())) {
            iconContainer.setVisibility(VISIBLE);
            NativeAd.downloadAndDisplayImage(adIcon, iconView);
            // The text block is pushed right by 10dp plus the icon's width and left margin. For
            // example, at density 2 with an 80px icon and a 16px margin: 20 + 80 + 16 = 116px.
            // With no icon the offset is 0, and the icon is made INVISIBLE.
            iconWidth = (int) (ViewUtils.dpToPx(10, getContext()) +
                    iconContainer.getLayoutParams().width +
                    ((ViewGroup.MarginLayoutParams) iconContainer.getLayoutParams()).leftMargin);
        } else {
            iconContainer.setVisibility(INVISIBLE);
        }

        /* [1.1] adjust texts positioning */
        ViewGroup.MarginLayoutParams textsContainerParams = (ViewGroup.MarginLayoutParams) textsContainer.getLayoutParams();
        textsContainerParams.leftMargin = iconWidth;

        /* [2] title & body */
        titleView.setText(ad.getAdTitle());
        descView.setText(ad.getAdBody());

        /* [3] call to action */
        ctaView.setText(ad.getAdCallToAction());

        /* [4] adchoice, admob is special case */
        final boolean reposition;
        // The AdChoices badge is drawn on the sponsored label only for ads that wrap an AdMob
        // native ad, or for ads AdChoiceHelper reports as Facebook ads; any other network gets no
        // badge.
        if (BaseNativeAd.hasExtraData(ad)) {
            Object extraData = ((BaseNativeAd) ad).getExtraData();
            reposition = extraData != null && extraData instanceof com.google.android.gms.ads.formats.NativeAd;
        } else {
            reposition = AdChoiceHelper.isFacebookAd(ad);
        }

        if (reposition) {
            Drawable adChoiceIcon = ResourcesCompat.getDrawable(getContext(), R.drawable.adchoice);
            int sz = (int) ViewUtils.dpToPx(10, getContext());
            if (adChoiceIcon != null) {
                // The badge is drawn as a 10dp square. If the drawable cannot be loaded, null is
                // passed on, which leaves the label with no left drawable.
                adChoiceIcon.setBounds(0, 0, sz, sz);
            }
            sponsoredView.setCompoundDrawables(adChoiceIcon, null, null, null);
        } else {
            sponsoredView.setCompoundDrawables(null, null, null, null);
        }

        // The click views are registered only after nativeAd is set. The shown count and next
        // refresh timer advance only once binding has gone through without an exception.
        registerClickViews();
        incrementShownCount();
        visibilityHandler.scheduleRefresh();
    }

    /**
     * Registration depends on the ad type. Wrapped ads are handed to UnifiedNativeAd: a Flurry ad
     * is anchored on the call-to-action, any other on adViewChild. Plain Facebook ads register the
     * whole container. The description is always clickable, but it is tagged only when the fetcher
     * reports the cached ad as valid.
     */
    private void registerClickViews() {
        if (nativeAd == null)
            return;

        final ArrayList<View> clickableViews = new ArrayList<>();

        ctaView.setTag("ad_cta");
        clickableViews.add(ctaView);

        iconView.setTag("ad_icon");
        clickableViews.add(iconView);

        titleView.setTag("ad_title");
        clickableViews.add(titleView);

        if (adManager.isCachedAdValid(nativeAd, placement)) {
            descView.setTag("ad_body");
        }
        clickableViews.add(descView);

        View adClickView = null;

        if (BaseNativeAd.hasExtraData(nativeAd)) {
            Object extraData = ((BaseNativeAd) nativeAd).getExtraData();
            if (extraData != null) {
                adClickView = extraData instanceof FlurryAdNative ? ctaView : adViewChild;
                UnifiedNativeAd.registerView(extraData, adClickView, clickableViews, null, noOpListener, placement.getAdsPositionString());
            }

        } else { // Facebook native ad
            nativeAd.setAdListener(noOpListener);
            adClickView = adContainer;
            nativeAd.registerViewForInteraction(adClickView, clickableViews);
        }
        if (adClickView != null) {
            // Any AdMob AdChoices overlay on the anchor view is hidden, because the badge is
            // already drawn on the sponsored label.
            AdChoiceHelper.hideAdMobAdChoice(adClickView);
        }
    }

    /**
     * If adViewChild has been wrapped in an intermediate parent inside adContainer, this moves it
     * back: it copies the wrapper's background, size and gravity, drops the wrapper and puts the
     * child back at index 0. The wrapper must be a direct child of adContainer with FrameLayout
     * params.
     */
    private void reparentAdView() {
        if (!adContainer.equals(adViewChild.getParent())) {
            ViewGroup tempParent = (ViewGroup) adViewChild.getParent();

            ImageRoundingUtils.setBackground(adViewChild, tempParent.getBackground());

            LayoutParams layoutParams = new LayoutParams(tempParent.getLayoutParams());
            layoutParams.gravity = ((FrameLayout.LayoutParams) tempParent.getLayoutParams()).gravity;

            //plug out temp
            adContainer.removeView(tempParent);

            //switch parent
            tempParent.removeView(adViewChild);
            adContainer.addView(adViewChild, 0, layoutParams);
        }
        adContainer.setVisibility(INVISIBLE);
    }

    private void initPlacement() {
        if (placement != null) return;
        placement = resolvePlacement(getContext());
    }

    private boolean isPlacementEnabled() {
        return isFooterEnabled(placement);
    }

    /**
     * Keeps at most one spare ad cached for this placement; if one is already cached, nothing is
     * fetched.
     */
    private void requestAd() {
        if (adManager == null) return;
        if (placement == null) {
            initPlacement();
        }
        if (adManager.getCachedAdCount(placement) >= 1) {
            return;
        }
        adManager.cacheAds(1, placement);
    }

    /**
     * Guard order: paused, a load in flight, then a disabled placement. A null placement fails the
     * enabled check, so nothing goes past that point without a resolved placement.
     */
    public void refreshAd() {
        if (adManager == null) return;

        if (paused) return;

        if (adLoadListener == null
                || adLoadListener.isLoading()
                || !isPlacementEnabled()) {
            return;
        }

        if (placement == null) {
            initPlacement();
        }

        // Once the limit is reached, this cycle shows the premium prompt instead of an ad. The
        // count resets and the next timer is queued, so ads come back on the following refresh.
        if (hasReachedLimit()) {
            showFallback();
            visibilityHandler.scheduleRefresh();
            resetShownCount();
        } else {
            if (adManager.getCachedAdCount(placement) == 0) {
                // Nothing cached yet: show the fallback while an ad loads.
                showFallback();
            }
            // The flag is set before the call because the listener clears it in a finally block;
            // if the callback runs at once inside loadAdsDefault, the flag still ends up false.
            adLoadListener.loading = true;
            adManager.loadAdsDefault(1, adLoadListener, placement);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isPlacementEnabled()) {
            // When enabled, the children first get an unconstrained pass with both specs 0, then a
            // normal pass; only the second call sets the final measured size.
            super.onMeasure(0, 0);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Supplies only a title; the null subtitle and description leave the prompt to a single line.
     */
    static class RemoveAdsLabel implements PremiumPrompt.StringSource, PremiumPrompt.PairedStringSource {

        private RemoveAdsLabel() {
        }

        @Override
        public String getTitle() {
            return "Remove Ads";
        }

        @Override
        public String getSubtitle() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }
    }

    /**
     * Holds the view weakly, so a load still pending does not keep a detached footer alive. The
     * loading flag is the only guard against overlapping requests.
     */
    static class AdLoadListener implements AdsLoadListener {

        private WeakReference<LyricsContainerFooterAdView> viewRef;
        private boolean loading;

        private AdLoadListener(LyricsContainerFooterAdView view) {
            this.viewRef = new WeakReference<>(view);
        }

        public boolean isLoading() {
            return loading;
        }

        @Override
        public void onAdsLoaded(ArrayList<NativeAd> ads) {
            try {
                final LyricsContainerFooterAdView view = viewRef == null ? null : viewRef.get();
                if (view == null) return;

                // The first ad in the list is bound and a spare is cached. An empty list throws
                // inside the try block: the error is only printed, the flag is cleared and no
                // refresh is queued.
                view.bindNativeAd(ads.get(0));
                view.requestAd(); //cache another
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.loading = false;
            }
        }

        @Override
        public void onAdsError(AdError error) {
            try {
                final LyricsContainerFooterAdView view = viewRef == null ? null : viewRef.get();
                if (view == null) return;

                // On failure the prompt is shown and the normal refresh timer is queued, so
                // loading is retried after the configured refresh time.
                view.showFallback();
                view.visibilityHandler.scheduleRefresh();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.loading = false;
            }
        }

        @Override
        public void onAdsRetrieved(ArrayList<NativeAd> cachedAds) {
        }

        @Override
        public void onRetryAfter(long retryAfterSeconds) {
            // The server's retry interval is ignored; the wait is treated as a plain error, so the
            // retry follows the refresh timer.
            onAdsError(null);
        }
    }

    /**
     * Message 0 marks the end of an ad's display time, and message 1 marks the end of the optional
     * gap before the next load.
     */
    static class VisibilityHandler extends WeakHandler {

        private WeakReference<LyricsContainerFooterAdView> viewRef;

        private VisibilityHandler(LyricsContainerFooterAdView view) {
            viewRef = new WeakReference<>(view);
        }

        private boolean isRefreshScheduled() {
            // A pending message 1 during the fallback delay also counts as scheduled.
            return hasMessages(0) || hasMessages(1);
        }

        private void scheduleRefresh() {
            final LyricsContainerFooterAdView view = viewRef == null ? null : viewRef.get();
            if (view == null || view.adsConfig == null) return;

            // The delay is in milliseconds, as Handler expects. Earlier messages are not removed,
            // so each call queues one more.
            sendEmptyMessageDelayed(0, view.adsConfig.getFooterAdsRefreshTime());
        }

        @Override
        public boolean handleMessage(Message msg) {
            final LyricsContainerFooterAdView view = viewRef == null ? null : viewRef.get();
            if (view == null || view.adsConfig == null) return false;

            switch (msg.what) {
                case 0:
                    final long delay = view.adsConfig.getFooterAdsRefreshDelay();
                    // With no gap, the ad is replaced at once. If the host is paused, the prompt
                    // is shown and refreshAd returns early; onResume then sees no ad and no timer,
                    // and it loads one.
                    if (delay <= 0) {
                        if (view.paused) {
                            view.showFallback();
                        }
                        view.refreshAd();
                    } else {
                        // With a gap, for example a 30000 refresh time and a 2000 delay: the ad
                        // shows for 30s, the prompt for 2s, and then message 1 triggers the next
                        // load.
                        view.showFallback();
                        this.sendEmptyMessageDelayed(1, delay);
                    }
                    break;

                case 1:
                    view.refreshAd();
                    break;
            }
            return super.handleMessage(msg);
        }
    }

    /**
     * The premium prompt and the close button both open the store with the PLAYER source; clicks
     * on any other view are ignored.
     */
    static class FooterClickListener implements OnClickListener {

        private WeakReference<LyricsContainerFooterAdView> viewRef;

        private FooterClickListener(LyricsContainerFooterAdView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onClick(View v) {
            final LyricsContainerFooterAdView view = viewRef == null ? null : viewRef.get();
            if (view == null)
                return;

            int id = v.getId();
            if (id == R.id.lyrics_container_footer_ad_view_get_premium
                    || id == R.id.lyrics_container_footer_ad_view_close) {
                StoreActivity.open(view.getContext(), StoreActivity.StoreSource.PLAYER);
            }
        }
    }

    /**
     * Meets both the unified and the Facebook listener interfaces, so ads can be registered
     * without any reaction to their events.
     */
    static class NoOpAdListener implements UnifiedNativeAd.AdInteractionListener, AdListener {
        private WeakReference<LyricsContainerFooterAdView> viewRef;

        private NoOpAdListener(LyricsContainerFooterAdView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onAdLoaded(Object sender, AdNetwork adNetwork) {
            // Not interested.
        }

        @Override
        public void onAdOpened(Object o, AdNetwork adNetwork) {
            //noop
        }

        @Override
        public void onAdError(Object unifiedAd, AdNetwork adNetwork, Object error, int errorCode) {
            //noop
        }

        @Override
        public void onAdClicked(Object o, AdNetwork adNetwork) {
            //noop
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            //noop
        }

        @Override
        public void onAdLoaded(Ad ad) {
            //noop
        }

        @Override
        public void onAdClicked(Ad ad) {
            //noop
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            //noop
        }
    }

    /**
     * Despite its name, this only follows dark-mode changes and recolours the footer to match.
     */
    static class VisibilityListener implements DarkModeManager.DarkModeListener {

        private WeakReference<LyricsContainerFooterAdView> viewRef;

        private VisibilityListener(LyricsContainerFooterAdView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onDarkModeChanged(boolean enabled) {
            final LyricsContainerFooterAdView view = viewRef == null ? null : viewRef.get();
            if (view == null)
                return;

            view.applyTheme(enabled);
        }
    }
}
