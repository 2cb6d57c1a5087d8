/*
 * Supplies native ads to the lockscreen under remote configuration. A lazily created singleton
 * takes ads from a shared NativeAdFetcher cache for the LOCKSCREEN_V2 placement and refills it to
 * one ad. It gates delivery on a grace period since the last shown ad and on a daily frequency
 * cap, both kept in SharedPreferences. AdViewHolder binds an ad to inflated views, registers them
 * for clicks, records each display through notifyAdShown and schedules a periodic refresh.
 * RefreshHandler posts the delayed refresh, and ScreenReceiver re-arms it when the screen turns
 * on; both hold weak references back to the holder or handler.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.landalor.android.model.service.MXMServiceAppAds;
import com.landalor.android.ui.lockscreen.LockscreenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import com.flurry.android.ads.FlurryAdNative;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LockscreenAdsManager {

    //region CONSTANTS
    private final static String TAG = "LockscreenAdsManagerAPI19";
    /**
     * The preference file name and both keys are derived from TAG, so renaming TAG changes where
     * the timestamp and counter are stored and loses the values already saved.
     */
    private final static String SHARED_PREF = TAG+".SHARED_PREF";
    private final static String PREF_LAST_SHOW_TIMESTAMP = SHARED_PREF+".PREF_LAST_SHOW_TIMESTAMP";
    private final static String PREF_DAILY_ADS_COUNTER = SHARED_PREF+".PREF_DAILY_ADS_COUNTER";
    //endregion

    //region MEMBERS
    private SharedPreferences prefs;
    /**
     * Wraps the application context, not the caller's context, in a weak reference.
     */
    private WeakReference<Context> contextRef;
    /**
     * Shared ad cache from NativeAdFetcher. Every read and refill in this class uses the
     * LOCKSCREEN_V2 placement.
     */
    private NativeAdFetcher adCache;

    /**
     * Process-wide instance. It stays null until init is called with a non-null context.
     */
    private static LockscreenAdsManager instance;
    //endregion

    /**
     * Get the ad manager.
     */
    public static LockscreenAdsManager getInstance(Context context){
        // Creates the instance on first use. If the context is null and no instance exists yet,
        // init does nothing and this returns null.
        if(instance == null){
            init(context);
        }
        return instance;
    }

    /**
     * Init the service.
     */
    public static void init(Context context){
        if(context == null){
            return;
        }
        // Calling init again replaces any existing instance.
        instance = new LockscreenAdsManager(context);
    }

    /**
     * Preloads ads to be available when user needs them.
     * @param context The application's context.
     */
    public static void preload(Context context) {
        // Only tops up the cache. The grace period and the frequency cap are not checked here;
        // they are applied when an ad is taken.
        getInstance(context).updateAdState();
    }

    /**
     * Requests an ad.
     * @param context The application's context.
     */
    public static NativeAd getAd(Context context) {
        return getInstance(context).nextAd();
    }

    //region CONSTRUCTOR
    private LockscreenAdsManager(Context context){
        // Stores the application context so the long-lived singleton does not hold on to an
        // activity passed in.
        contextRef = new WeakReference<>(context.getApplicationContext());
        adCache = NativeAdFetcher.getInstance(context);
        // These preferences hold the last-show timestamp and the daily counter used by the timer
        // logic below.
        prefs = context.getSharedPreferences(SHARED_PREF, ConfigManager.getPrefsMode());
    }
    //endregion

    /**
     * Fetches new ads if needed.
     */
    public void updateAdState(){
        MXMServiceAppAds adsService = getAdsService();
        // Nothing is fetched while ads are disabled globally or for lockscreen V2, or while the
        // ads configuration cannot be read.
        if(contextRef == null || adsService == null || adCache == null || !isAdsEnabled()){
            return;
        }
        // Keeps at most one ad prefetched. With 0 cached, cacheAds(1 - 0 = 1) requests one ad;
        // with 1 or more cached, nothing is requested.
        int cachedCount = adCache.getCachedAdCount(AdPlacement.LOCKSCREEN_V2);
        if(cachedCount >= 1){
            return;
        }
        adCache.cacheAds((1 - cachedCount), AdPlacement.LOCKSCREEN_V2);
    }

    /**
     * Fetches a single ad.
     * @return The ad or null if none available.
     */
    public NativeAd nextAd() {
        return fetchAd(true);
    }

    private NativeAd fetchAd(boolean checkConditions){
        MXMServiceAppAds adsService = getAdsService();
        // Same preconditions as updateAdState, so null is returned whenever ads are off.
        if(contextRef == null || adsService == null || adCache == null || !isAdsEnabled()){
            return null;
        }
        AppLogger.info(TAG, "getAd - isGracePeriodExpired(): "+ isGracePeriodExpired());
        AppLogger.info(TAG, "getAd - isFrequencyCapReached(): "+ isFrequencyCapReached());
        // With checkConditions true (nextAd), no ad is returned if the grace period has not passed
        // or today's cap is reached. refreshAd passes false, so an ad already on screen can be
        // replaced regardless of timing.
        if (checkConditions && (!isGracePeriodExpired() || isFrequencyCapReached())) {
            return null;
        }
        ArrayList<NativeAd> ads = adCache.getCachedAds(1, AdPlacement.LOCKSCREEN_V2);
        if(ads == null || ads.isEmpty()){
            // Both paths call updateAdState, so the one-ad cache is topped up after every attempt,
            // whether or not an ad was found.
            updateAdState();
            return null;
        }
        updateAdState();
        return ads.get(0);
    }

    //region VIEW EVENTS
    /**
     * Records that an ad was shown to the user.
     */
    public void notifyAdShown(){
        AppLogger.info(TAG, "notifyAdShown()");
        // Each display counts toward the daily cap and restarts the grace period. The holder calls
        // this from registerAdViews on every bind, refreshes included.
        incrementDailyAdsCount();
        saveLastShowTimestamp();
    }
    //endregion

    //region AD STATE
    /**
     * Whether this manager is enabled to supply the user with ads.
     * @return True if enabled, otherwise false.
     */
    private boolean isAdsEnabled(){
        MXMServiceAppAds appAdsService = getAdsService();
        if(appAdsService == null){
            return false;
        }
        // Requires both the application-wide ads switch and the lockscreen V2 flag from the ads
        // configuration.
        return (MxmApplication.isAdsEnabled() && appAdsService.isLockscreenV2Enabled());
    }
    //endregion

    //region TIMER LOGIC
    /**
     * Checks if the grace period is over since the last ad shown.
     * @return True if grace period expired, false otherwise.
     */
    private boolean isGracePeriodExpired(){
        MXMServiceAppAds appAdsService = ConfigManager.getService(ServiceType.APPADS).getAppAds();
        if(appAdsService == null){
            // A missing configuration counts as not expired, which makes fetchAd withhold ads.
            return false;
        }
        long lastShown = getLastShowTimestamp();
        // The grace period is compared against an elapsed time in milliseconds. Example: with a
        // grace of 60000 and a last show at T, an ad passes only after T + 60000. The default
        // timestamp 0 for a never-shown ad makes the elapsed time huge, so the first ad passes.
        return lastShown < 0 || lastShown == -1l || System.currentTimeMillis() - lastShown > appAdsService.getLockscreenV2GracePeriod();
    }

    /**
     * Whether the daily ad count has been exceeded.
     * @return True if daily frequency cap was reached, otherwise false.
     */
    private boolean isFrequencyCapReached(){
        try {
            // The daily counter is reset first, so a count left over from an earlier day does not
            // block today's ads.
            resetDailyCountIfNewDay();
            MXMServiceAppAds appAdsService = ConfigManager.getService(ServiceType.APPADS).getAppAds();
            // A cap of -1 disables the limit. Otherwise, for example, a cap of 3 with 3 ads
            // already shown today returns true. Any exception, including one from a null
            // configuration, yields false and lets ads through.
            return (appAdsService.getLockscreenV2FrequencyCap() != -1 && getDailyAdsCount() >= appAdsService.getLockscreenV2FrequencyCap());
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gets the timestamp when the last ad was shown.
     * @return The timestamp in milliseconds or <b>0</b> if none is present.
     */
    private long getLastShowTimestamp(){
        if(prefs == null){
            // Without preferences the current time is returned. That makes the elapsed time zero,
            // so the grace check fails for any non-negative grace period.
            return System.currentTimeMillis();
        }
        // Defaults to 0, the epoch, when no ad has been shown, which reads as long ago.
        return prefs.getLong(PREF_LAST_SHOW_TIMESTAMP, 0l);
    }

    /**
     * Saves the timestamp of when an ad was shown.
     */
    private void saveLastShowTimestamp(){
        if(prefs == null){
            return;
        }
        // apply() writes to disk asynchronously, but later reads through the same preferences
        // object see the new value at once.
        prefs.edit()
                .putLong(PREF_LAST_SHOW_TIMESTAMP, System.currentTimeMillis())
                .apply();
    }

    /**
     * Returns the amount of ads shown during the day by the user.
     * @return The amount of ads shown.
     */
    private int getDailyAdsCount(){
        if(prefs == null){
            return 0;
        }
        try{
            // If another type is stored under this key, getInt throws ClassCastException. It is
            // caught here and the count is treated as 0.
            return prefs.getInt(PREF_DAILY_ADS_COUNTER, 0);
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Increment the amount of ads shown by the user during the day.
     */
    private void incrementDailyAdsCount(){
        if(prefs == null){
            return;
        }
        try{
            try{
                // Stores the current count plus one. A failure is only printed, so that show is
                // not counted toward the cap.
                int count = getDailyAdsCount();
                prefs.edit()
                        .putInt(PREF_DAILY_ADS_COUNTER, count + 1)
                        .apply();
            }catch(Exception e){
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets the daily count of ads when the day changed since the last shown ad.
     */
    private void resetDailyCountIfNewDay(){
        try{
            // The counter resets when the last show fell on an earlier calendar day, not after 24
            // hours have passed.
            long timestamp = getLastShowTimestamp();
            if(timestamp < 0){
                return;
            }
            Calendar oldDateCal = Calendar.getInstance();
            oldDateCal.setTimeInMillis(timestamp);
            Calendar currentDateCal = Calendar.getInstance();
            currentDateCal.setTimeInMillis(System.currentTimeMillis());
            // Compares day of year and year in the default time zone. Example: a last show at
            // 23:59 on day 365 and a check at 00:01 on day 1 of the next year differ in both, so
            // the counter resets. A never-shown timestamp of 0 also resets it, to no effect.
            if(currentDateCal.get(Calendar.DAY_OF_YEAR) != oldDateCal.get(Calendar.DAY_OF_YEAR) || currentDateCal.get(Calendar.YEAR) != oldDateCal.get(Calendar.YEAR)){
                resetDailyAdsCount();
            }
        }catch(Exception e){
            // If there was any error, we must reset the counter to reset the cap.
            resetDailyAdsCount();
        }
    }

    /**
     * Resets the number of ads shown to the user to zero.
     */
    private void resetDailyAdsCount(){
        if(prefs == null){
            return;
        }
        try{
            // Resetting writes 0 under the same key that incrementDailyAdsCount and
            // getDailyAdsCount use.
            prefs.edit()
                    .putInt(PREF_DAILY_ADS_COUNTER, 0)
                    .apply();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //endregion

    //region ADS SERVER
    /**
     * Gets the service supplying the ads configuration data.
     */
    private MXMServiceAppAds getAdsService(){
        try {
            // Any failure from ConfigManager becomes null, so callers treat ads as disabled.
            return ConfigManager.getService(ServiceType.APPADS).getAppAds();
        } catch(Exception e) {
            return null;
        }
    }
    //endregion

    //region SUB-CLASSES
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        //region MEMBERS
        private CornerRoundedLayout iconContainer;
        private ImageView adIconView;
        private TextView titleView;
        private TextView bodyView;
        private TextView ctaView;
        private TextView sponsoredView;
        /**
         * Public and replaced on every bind, including a bind with a null ad. registerAdViews
         * registers this ad.
         */
        public NativeAd currentAd;
        /**
         * Receives the no-ad, loaded and clicked callbacks. It is kept across refreshes so
         * refreshAd can rebind with the same listener.
         */
        private AdViewCallback adListener;
        private AdEventListener adEventListener;
        /**
         * The handler and the receiver are created on the first bind with a non-null ad and torn
         * down in release.
         */
        private RefreshHandler refreshHandler;
        private ScreenReceiver screenReceiver;
        private ViewGroup container;
        //endregion

        //region STATIC CONSTRUCTOR
        public static AdViewHolder create(Context context, ViewGroup parent){
            // Inflates with attachToRoot false, so the caller adds the view. Returns null when the
            // context is null.
            if(context == null){
                return null;
            }
            return new AdViewHolder(LayoutInflater.from(context).inflate(R.layout.lockscreen_notification_ad, parent, false));
        }
        //endregion

        //region CONSTRUCTOR
        private AdViewHolder(View view) {
            super(view);
            Context context = view.getContext();
            adEventListener = new AdEventListener(this);
            ViewGroup outerContainer = (ViewGroup)view;
            // Some views are found by position rather than by id: the card is the root's first
            // child, and the icon is the icon container's first child.
            container = (ViewGroup)outerContainer.getChildAt(0);
            // Builds a white card with a 4dp corner radius and a gray outline, raised by 2.5dp.
            // setElevation needs Lollipop, which matches the class annotation.
            float radius = ViewUtils.dpToPx(4f, context);
            container.setBackground(ViewUtils.createRoundedDrawable(
                    Color.WHITE, ColorUtils.getColor(context, R.color.gray_CDCDCD), radius));
            container.setElevation(ViewUtils.dpToPx(2.5f, context));
            iconContainer = (CornerRoundedLayout)container.findViewById(R.id.lockscreen_notification_ad_icon_container);
            iconContainer.setRounded(true, true, true, true);
            adIconView = (ImageView)iconContainer.getChildAt(0);
            titleView = (TextView)container.findViewById(R.id.lockscreen_notification_ad_title);
            titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(context));
            // Fake bold is added on top of the medium typeface.
            titleView.getPaint().setFakeBoldText(true);
            bodyView = (TextView)container.findViewById(R.id.lockscreen_notification_ad_description);
            bodyView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(context));
            ctaView = (TextView)container.findViewById(R.id.lockscreen_notification_ad_cta);
            ctaView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(context));
            sponsoredView = (TextView)container.findViewById(R.id.lockscreen_notification_ad_sponsored);
            sponsoredView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(context));
        }
        //endregion

        //region BIND
        public void bind(NativeAd ad, AdViewCallback adViewCallback) {
            currentAd = ad;
            adListener = adViewCallback;
            // A null ad still clears currentAd and replaces the listener, but the views keep
            // showing the previous content.
            if (ad == null) {
                return;
            }
            Context context = container.getContext();
            if (context == null) {
                return;
            }
            // The handler and receiver survive rebinds, so the screen-on receiver is registered
            // only once per holder.
            if(refreshHandler == null) {
                refreshHandler = new RefreshHandler(this);
            }
            if(screenReceiver == null) {
                screenReceiver = new ScreenReceiver(refreshHandler);
                IntentFilter screenFilter = new IntentFilter();
                screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                // Registered on the view's context; release unregisters it from that same context.
                context.registerReceiver(screenReceiver, screenFilter);
            }

            // The icon is downloaded into adIconView only when its URL is non-empty; otherwise the
            // icon container is GONE.
            if (ad.getAdIcon() != null && !TextUtils.isEmpty(ad.getAdIcon().getUrl())) {
                iconContainer.setVisibility(View.VISIBLE);
                NativeAd.downloadAndDisplayImage(ad.getAdIcon(), adIconView);
            } else {
                iconContainer.setVisibility(View.GONE);
            }

            boolean existsAdMobAdChoice = false;
            // Only BaseNativeAd wrappers whose source is AdMob mediation get the AdChoices icon
            // drawn beside the sponsored label.
            if(ad instanceof BaseNativeAd) {
                BaseNativeAd nativeAd = (BaseNativeAd) ad;
                existsAdMobAdChoice = nativeAd.getAdSource() == NativeAdFetcher.AdSource.ADMOB_MEDIATION;
            }

            // Title width budget: the smaller screen dimension minus 10dp, the card's horizontal
            // padding, the icon container's width and right margin, the measured sponsored text
            // with its padding, and the title's right margin. Example at density 3: 360 - 30 - 20
            // - (120 + 12) - (60 + 10) - 8 = 100px.
            float maxWidth = LockscreenManager.getScreenMinSize(context)-ViewUtils.dpToPx(10f, context)-container.getPaddingRight()-container.getPaddingLeft()-iconContainer.getLayoutParams().width-((ViewGroup.MarginLayoutParams)iconContainer.getLayoutParams()).rightMargin-sponsoredView.getPaint().measureText(sponsoredView.getText().toString())-sponsoredView.getPaddingRight()-sponsoredView.getPaddingLeft()-((ViewGroup.MarginLayoutParams)titleView.getLayoutParams()).rightMargin;

            if(existsAdMobAdChoice) {
                Drawable adChoiceIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.adchoice, context.getTheme());
                int adChoiceIconPadding = (int) ViewUtils.dpToPx(10f, context);
                if (adChoiceIcon != null) {
                    // Sizes the icon to a 10dp square. setCompoundDrawables uses these bounds
                    // rather than the drawable's intrinsic size.
                    adChoiceIcon.setBounds(0, 0, adChoiceIconPadding, adChoiceIconPadding);
                }
                sponsoredView.setCompoundDrawables(adChoiceIcon, null, null, null);
                // The label grows by the icon width plus the drawable padding, so the title budget
                // shrinks by the same amount.
                maxWidth -= sponsoredView.getCompoundDrawablePadding()+adChoiceIconPadding;
            }else{
                // Cleared explicitly because the holder is reused and an earlier AdMob ad may have
                // set the icon.
                sponsoredView.setCompoundDrawables(null, null, null, null);
            }

            titleView.setMaxWidth((int) maxWidth);

            titleView.setText(ad.getAdTitle());
            bodyView.setText(ad.getAdBody());
            ctaView.setText(ad.getAdCallToAction());
            ctaView.setBackground(new RoundedButtonDrawable.Builder(context).setNormalColor(ColorUtils.getColor(context, R.color.mxm_dark_blue)).build());

            // Runs after the views are filled. It registers them for clicks, counts the display
            // and schedules the next refresh.
            registerAdViews();
        }

        private void refreshAd(){
            AppLogger.info(TAG, "refreshAd");
            if(container == null){
                return;
            }
            Context context = container.getContext();
            if(context == null){
                return;
            }
            // fetchAd(false) bypasses the grace period and the daily cap, so a visible ad is
            // swapped whenever the cache holds one.
            NativeAd ad = getInstance(context).fetchAd(false);
            if(ad != null) {
                // Rebinding runs registerAdViews again, which records another show and schedules
                // the next refresh, so refreshes keep repeating while the screen is on.
                bind(ad, adListener);
                if(adListener != null) {
                    adListener.onAdLoaded(ad);
                }
            }else if(adListener != null){
                // With no cached ad, no further refresh is scheduled here; the screen-on receiver
                // re-arms it later.
                adListener.onNoAd();
            }
        }
        //endregion

        //region AD REGISTER
        private void registerAdViews() {
            try {
                Context context = container.getContext();
                if (context == null) {
                    return;
                }
                ArrayList<View> clickableViews = new ArrayList<>();

                // Tags identify which element was clicked. The CTA, icon and title are always
                // clickable.
                ctaView.setTag("ad_cta");
                clickableViews.add(ctaView);

                adIconView.setTag("ad_icon");
                clickableViews.add(adIconView);

                titleView.setTag("ad_title");
                clickableViews.add(titleView);

                // The body is always added to the clickable views, but it is tagged only while the
                // cached ad is still valid for this placement.
                if(NativeAdFetcher.getInstance(context).isCachedAdValid(currentAd, AdPlacement.LOCKSCREEN_V2)) {
                    bodyView.setTag("ad_body");
                }
                clickableViews.add(bodyView);

                // Wrapped ads with extra data go through UnifiedNativeAd.registerView, with the
                // CTA as the main view for Flurry ads and the whole card for the others. Ads
                // without extra data use registerViewForInteraction on the card.
                if (BaseNativeAd.hasExtraData(currentAd)) {
                    Object extraData = ((BaseNativeAd) currentAd).getExtraData();
                    if (extraData != null) {
                        UnifiedNativeAd.registerView(extraData, extraData instanceof FlurryAdNative ? ctaView : container, clickableViews, null, adEventListener, AdPlacement.LOCKSCREEN_V2.getAdsPositionString());
                    }
                } else {
                    currentAd.setAdListener(adEventListener);
                    currentAd.registerViewForInteraction(container, clickableViews);
                }

                // Runs after registration and hides the AdChoices child of an AdMob NativeAdView
                // if the card's parent is one.
                AdChoiceHelper.hideAdMobAdChoice(container);

                // Counting happens here, after registration, on every bind including refreshes.
                LockscreenAdsManager.getInstance(context).notifyAdShown();

                // The refresh is armed only while the screen is on; otherwise ScreenReceiver
                // schedules it when the screen next turns on.
                if(ShareUtils.isScreenOn(context)) {
                    refreshHandler.scheduleRefresh();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        public void release(){
            // A holder never bound with an ad has no handler or receiver, so there is nothing to
            // undo.
            if(refreshHandler == null){
                return;
            }
            if(refreshHandler != null) {
                // Pending refresh messages are removed before the receiver is unregistered, so no
                // refresh fires for a released holder.
                refreshHandler.cancelRefresh();
                refreshHandler = null;
            }
            Context context = container.getContext();
            if(context == null){
                return;
            }
            if(screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
        }
        //endregion

        //region STATE
        /**
         * Whether the ads configuration allows the lockscreen ad to be closed.
         */
        public boolean isAdAvailable() {
            // Returns the configuration's lockscreen V2 can-close flag. It is false when there is
            // no container, context or configuration.
            if(container == null){
                return false;
            }
            Context context = container.getContext();
            if(context == null){
                return false;
            }
            MXMServiceAppAds appAdsService = (getInstance(context)).getAdsService();
            return (appAdsService != null && appAdsService.isLockscreenV2CanClose());
        }
        //endregion
    }

    /**
     * Callbacks of the lockscreen ad view.
     */
    public interface AdViewCallback{
        /**
         * onNoAd and onAdLoaded are called only from refreshAd. onAdClicked comes from
         * AdEventListener when any network reports a click or open.
         */
        void onNoAd();
        void onAdLoaded(NativeAd ad);
        void onAdClicked(AdViewHolder holderView);
    }

    /**
     * Bridges Facebook and unified ad callbacks to the holder's AdViewCallback. Only click and
     * open events are forwarded; the rest are logged. The weak reference lets the holder be
     * collected while an ad SDK still keeps this listener.
     */
    static class AdEventListener implements UnifiedNativeAd.AdInteractionListener, com.facebook.ads.AdListener {
        private WeakReference<AdViewHolder> adViewRef;
        private AdEventListener(AdViewHolder holderView){
            this.adViewRef = new WeakReference<>(holderView);
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
            AppLogger.info(TAG, "onAdLoaded");
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
            AppLogger.info(TAG, "onAdClicked");
            AdViewHolder holderView = adViewRef.get();
            if(holderView == null){
                return;
            }
            if(holderView.adListener != null){
                holderView.adListener.onAdClicked(holderView);
            }
        }

        @Override
        public void onLoggingImpression(com.facebook.ads.Ad ad) {
            AppLogger.info(TAG, "onLoggingImpression");
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
            AppLogger.info(TAG, "onError");
        }

        @Override
        public void onAdLoaded(Object ad, AdNetwork network) {
            AppLogger.info(TAG, "onAdLoaded");
        }

        /**
         * For the unified networks, opening the ad counts as a click.
         */
        @Override
        public void onAdOpened(Object ad, AdNetwork network) {
            AppLogger.info(TAG, "onAdClicked");
            AdViewHolder holderView = adViewRef.get();
            if(holderView == null){
                return;
            }
            if(holderView.adListener != null){
                holderView.adListener.onAdClicked(holderView);
            }
        }

        @Override
        public void onAdImpression(Object ad, AdNetwork network) {
            AppLogger.info(TAG, "onLoggingImpression");
        }

        @Override
        public void onAdError(Object ad, AdNetwork network, Object error, int errorCode) {
            AppLogger.info(TAG, "onError");
        }
    }

    /**
     * Posts one delayed refresh message per cycle. The weak reference keeps pending messages from
     * holding the holder alive.
     */
    static class RefreshHandler extends WeakHandler {
        private static final int MSG_START_REFRESH = 0;

        private WeakReference<AdViewHolder> adViewRef;
        private RefreshHandler(AdViewHolder holderView) {
            this.adViewRef = new WeakReference<>(holderView);
        }

        private void scheduleRefresh(){
            MXMServiceAppAds adsService = ConfigManager.getService(ServiceType.APPADS).getAppAds();
            if(adsService == null){
                return;
            }
            // At most one refresh is pending at a time, so repeated binds or screen-on broadcasts
            // do not stack timers.
            if(hasPendingRefresh()){
                return;
            }
            long delay = adsService.getLockscreenV2RefreshTime();
            AppLogger.info(TAG, "postRefresh - delay: "+adsService.getLockscreenV2RefreshTime());
            // Example: a refresh time of 30000 posts a message that fires after 30 seconds. A
            // value of 0 or less turns refreshing off.
            if(delay <= 0){
                // If no refresh delay is returned from the ads configuration, refresh will not occur.
                return;
            }
            sendEmptyMessageDelayed(MSG_START_REFRESH, delay);
        }

        private boolean hasPendingRefresh(){
            return hasMessages(MSG_START_REFRESH);
        }

        private void cancelRefresh(){
            removeMessages(MSG_START_REFRESH);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // If the holder has been collected, the message is dropped and reported as unhandled.
            AdViewHolder holderView = adViewRef.get();
            if(holderView == null){
                return false;
            }
            switch (msg.what) {
                case MSG_START_REFRESH:
                    AppLogger.info(TAG, "REFRESH");
                    holderView.refreshAd();
                    return true;

            }
            return super.handleMessage(msg);
        }
    }

    /**
     * Re-arms the refresh on screen-on, since registerAdViews schedules one only while the screen
     * is on. It holds the handler weakly.
     */
    static class ScreenReceiver extends BroadcastReceiver{
        private WeakReference<RefreshHandler> refreshHandlerRef;
        public ScreenReceiver(RefreshHandler refreshHandler){
            this.refreshHandlerRef = new WeakReference<>(refreshHandler);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            String action = intent.getAction();
            if(TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    RefreshHandler refreshHandler = refreshHandlerRef.get();
                    if(refreshHandler == null){
                        return;
                    }
                    if(!refreshHandler.hasPendingRefresh()){
                        refreshHandler.scheduleRefresh();
                    }
                    break;
            }
        }
    }
    //endregion
}
