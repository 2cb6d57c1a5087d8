/*
 * Keeps a process-wide pool of native ads for each placement and fills it from one of four
 * sources: a content-ad request keyed by an ad unit path (DFP), an in-house mediation controller,
 * a Facebook NativeAd load or a Google AdLoader request (AdMob). chooseMediation picks the source
 * on each call from remote service config and the placement. Two paths share the cachedAds pool
 * and the retryBlockedUntil cooldown map. The cacheAds methods prefetch ads one at a time into the
 * pool. The loadAds methods first drain the pool, then request the missing count and re-enter
 * loadAdsInternal until the listener gets the full amount, a partial result or an error. Retry
 * budgets travel as arguments, and a negative budget never runs out.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMLocation;
import com.landalor.android.model.service.MXMApiService;
import com.landalor.android.model.service.MXMServiceAppAds;
import com.landalor.android.model.service.MXMServiceFloatingBubbles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class NativeAdFetcher {
    /**
     * Log tag passed to AppLogger and put in front of AdLogger messages.
     */
    private static final String TAG = "FANAdsFetcher";

    /**
     * Set by refreshServices from the BUBBLESERVER service. It serves the FLOATING_BUBBLE and
     * FLOATING_FOOTER placements, and stays null while that service has never been found.
     */
    private MXMServiceFloatingBubbles bubbleService;
    /**
     * Set by refreshServices from the APPADS service. It supplies ad unit paths, placement ids,
     * retry limits and the ad body flag for every placement that is not floating.
     */
    private MXMServiceAppAds appAdsService;
    /**
     * Passed as the placement id by the public entry points. A non-null id lets chooseMediation
     * pick DFP when the placement also has an ad unit path. Follow-up rounds mostly pass null, so
     * they fall through to mediation.
     */
    private final static String KEY_FEATURED = "10067741";

    /**
     * Pool of ready ads. A placement can have ads under two keys: its ad unit path from
     * getPlacementKey, which DFP results use, and its position string, which mediation results
     * use. Each list is locked on its own in addCachedAds and takeCachedAds.
     */
    private final HashMap<String, ArrayList<NativeAd>> cachedAds = new HashMap<>();
    /**
     * Maps a cooldown key to the epoch milliseconds until which requests for that key are blocked.
     * A stored 0 means not blocked. Keys are placement names, ad unit paths, AdMob ids or position
     * strings, depending on which path failed.
     */
    private final HashMap<String, Long> retryBlockedUntil = new HashMap<>();

    /**
     * Holds the application context weakly (see the constructor). When it is cleared,
     * cacheAdsInternal and loadAdsInternal drop the singleton instead of making requests.
     */
    private WeakReference<Context> contextRef;
    /**
     * Created lazily by getInstance and cleared by releaseInstance. The cache and cooldown maps
     * live in the instance, so a fresh instance starts with both empty.
     */
    private static NativeAdFetcher instance;

    /**
     * Result of chooseMediation and defaultMediation. Each value is routed by the switches in
     * cacheAdsInternal and loadAdsInternal, and built ads carry it through setAdSource.
     */
    public enum AdSource {
        DFP,
        IN_HOUSE_MEDIATION,
        FACEBOOK_MEDIATION,
        ADMOB_MEDIATION
    }

    /**
     * The context is used only when no instance exists yet; later calls ignore it and return the
     * same object. To push new config or a new context into an existing instance, call refresh.
     */
    public static NativeAdFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new NativeAdFetcher(context);

            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Stores the application context, or null when context is null, and then runs refresh so the
     * mediation config and both services are loaded before the first request. refresh gets the
     * context as passed in, not the application context.
     */
    private NativeAdFetcher(Context context) {
        this.contextRef = new WeakReference<Context>(context != null ? context.getApplicationContext() : null);
        refresh(context);
    }

    /**
     * Order: hand the context to AdPoolManager, initialize the mediation layer, then re-read the
     * app-ads and bubble services. The placement lookups read the two service fields, so they
     * return stale values until this runs after a config change.
     */
    public void refresh(Context context) {
        AdPoolManager.getInstance().setContext(context);
        loadMediationConfig(context);
        refreshServices();
    }

    /**
     * Builds an AdNetworkConfig from the user's stored location and the mediation service JSON,
     * then initializes MXMAdManager with it. Every Throwable, including errors such as
     * StackOverflowError, is only printed and reported, so a failed parse leaves the manager not
     * initialized by this call.
     */
    private void loadMediationConfig(Context context) {
        try {
            AdLogger.setEnabled(BaseApplication.isDebuggable());

            // location stays null when there is no user or no stored MXMLocation. Otherwise a
            // Location is built with the city as its provider name and the stored latitude and
            // longitude.
            Location location = null;
            MXMCoreUser user = MXMCoreUser.getInstance(context);
            MXMLocation mxmLocation = user != null ? user.getLocation() : null;
            if (mxmLocation != null) {
                location = new Location(mxmLocation.getCity());
                location.setLatitude(mxmLocation.getLatitude());
                location.setLongitude(mxmLocation.getLongitude());
            }

            MXMApiService mediationService = ConfigManager.getService(ServiceType.MXM_MEDIATION);
            AdMediationConfig mediationConfig = null;

            // With no MXM_MEDIATION service, the builder receives a null mediation config.
            if (mediationService != null) {
                mediationConfig = new AdConfigParser().parse(mediationService.toJSON().toString(), AdMediationConfig.class);
            }

            AdNetworkConfig.AdNetworkConfigBuilder adNetworkConfigBuilder = new AdNetworkConfig.AdNetworkConfigBuilder(context, mediationConfig)
                    .withLocation(location)
                    .withLogging(BaseApplication.isDebuggable());

            // The second argument is whether in-house mediation is enabled at this moment, from
            // isInHouseMediationEnabled.
            MXMAdManager.getInstance().initialize(adNetworkConfigBuilder.build(), isInHouseMediationEnabled());
        } catch (Throwable e) { //catches even the StackOverflowError
            e.printStackTrace();
            CrashReporter.logException(e);
        }
    }

    /**
     * Fields are overwritten only when the service is present. A missing service keeps the value
     * from an earlier refresh rather than resetting it to null.
     */
    private void refreshServices() {
        MXMApiService appAdsMService = ConfigManager.getService(ServiceType.APPADS);
        if (appAdsMService != null) {
            appAdsService = appAdsMService.getAppAds();
        }

        MXMApiService bubbleMService = ConfigManager.getService(ServiceType.BUBBLESERVER);
        if (bubbleMService != null) {
            bubbleService = bubbleMService.getFloatingBubbles();
        }
    }

    /**
     * @param adPlacement the specific unit where ads will be displayed
     * @return the number of ads currently cached for given placement
     */
    public int getCachedAdCount(AdPlacement adPlacement) {
        // A null placement counts as 0. Otherwise the count adds the ads under the position string
        // to those under the ad unit path; for example, 2 and 1 give 3. When getPlacementKey
        // returns null, the second lookup reads the HashMap's null key.
        if (adPlacement == null) return 0;

        int count = getCachedAdCount(adPlacement.getAdsPositionString());
        count += getCachedAdCount(getPlacementKey(adPlacement));

        return count;
    }

    /**
     * @param ads_position the string representation of the ads placement (lyrics, search, music_id, ...)
     * @return the number of ads currently cached for given placement
     */
    public int getCachedAdCount(String ads_position) {
        // A key that was never filled counts as 0.
        ArrayList<NativeAd> cached = cachedAds.get(ads_position);
        return cached != null ? cached.size() : 0;
    }

    /**
     * cache an amount of ads to display later
     */
    public void cacheAds(int amount, AdPlacement placement) {
        // MediaCacheFlag.NONE asks the Facebook SDK to load the ad without caching its media up
        // front.
        EnumSet<NativeAd.MediaCacheFlag> types = EnumSet.of(NativeAd.MediaCacheFlag.NONE);
        // KEY_FEATURED lets the first round go to DFP when an ad unit path exists. The retry
        // budget comes from the service config and is -1 (unlimited) when the service is missing.
        cacheAdsInternal(amount, KEY_FEATURED, getRetryLimit(placement), types, placement);
    }

    public void cacheAdsWithTypes(int amount, EnumSet<NativeAd.MediaCacheFlag> types, AdPlacement placement) {
        cacheAdsInternal(amount, KEY_FEATURED, getRetryLimit(placement), types, placement);
    }

    /**
     * Entry point of the prefetch chain. Each source stores one ad per request and calls back here
     * with amount - 1. An amount of 0 or less, or a retry budget of exactly 0, ends the chain
     * quietly. Example: amount 3 with budget 2 gives three successful rounds with the budget
     * unchanged, or on errors up to two retries before a cooldown.
     */
    public void cacheAdsInternal(final int amount, final String fbPlacementId, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement) {
        // Once the weak context is gone, the singleton is dropped so the next getInstance builds a
        // fresh one. No callback exists on this path, so nothing is reported.
        if (contextRef == null  || contextRef.get() == null) {
            releaseInstance();
            return;
        }

        // isNonZero accepts negative budgets, so the -1 from getRetryLimit means retries never run
        // out, while 0 stops the chain.
        if (amount > 0 && isNonZero(retryCount)) {
            // Passing a non-null id keeps DFP in play. The mediation paths continue with null, so
            // after their first ad they never choose DFP again.
            AdSource adSource = chooseMediation(placement, fbPlacementId);

            switch (adSource) {
                case DFP:
                    cacheDfpAds(fbPlacementId, amount, retryCount, types, placement);
                    break;

                case IN_HOUSE_MEDIATION:
                    cacheInHouseAds(amount, retryCount, types, placement);
                    break;

                case FACEBOOK_MEDIATION:
                    cacheFacebookAds(amount, retryCount, types, placement);
                    break;

                case ADMOB_MEDIATION:
                    cacheAdMobAds(amount, retryCount, types, placement);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Requests one AdMob native ad using the placement's AdMob id as the ad unit. A loaded ad is
     * wrapped into a BaseNativeAd and stored through onFacebookAdArrived, the same
     * store-and-continue step every non-DFP caching path uses. A failure retries with one retry
     * fewer and sets no cooldown.
     */
    private void cacheAdMobAds(final int amount, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement) {

        final String adsKey = getPlacementAlias(placement);

        AppLogger.debug(TAG, "[CACHE] Caching " + amount + " ads for AdMob placement " + adsKey + " ...");

        AdMobLoadHandler adLoader = new AdMobLoadHandler() {
            @Override
            public void onAdFailed(int errorCode) {
                AdLogger.logAdError(AdNetwork.ADMOB, errorCode);
                // A null id keeps chooseMediation away from DFP. minusOne leaves a negative budget
                // as it is.
                cacheAdsInternal(amount, null, minusOne(retryCount), types, placement);
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.formats.NativeAd ad, com.google.android.gms.ads.AdLoader network) {
                BaseNativeAd a = buildAdMobAd(ad, network, placement, getEventListener());
                onFacebookAdArrived(a, adsKey, amount, retryCount, types, placement);
            }

            @Override
            public void onAdShown(com.google.android.gms.ads.formats.NativeAd ad) {
                // Reports the opening with the position string, not with the AdMob id.
                UnifiedNativeAd.notifyAdOpened(ad, placement.getAdsPositionString());
            }
        };

        // Sends the request through the same loader set-up that the request path uses. Both
        // listener objects come from this handler.
        fetchNativeAdRequest(adsKey, adLoader.getLoadListener(), adLoader.getEventListener(), placement);
    }

    /**
     * Loads one Facebook native ad using the placement name as both the placement id and the
     * cooldown key. While the key is blocked, the request is dropped without any callback. Errors
     * go to applyErrorCooldown, and loaded ads are stored and the chain continues.
     */
    private void cacheFacebookAds(final int amount, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement) {

        final String fbPlacementId = getPlacementName(placement);

        if (isInCooldown(fbPlacementId)) {
            AppLogger.debug(TAG, "[CACHE, AVOID] avoiding new cache request for AdMob placement " + fbPlacementId + " (" + getCooldownRemainingSeconds(fbPlacementId) + "s. left)");
            return;
        }

        AppLogger.debug(TAG, "[CACHE] Caching " + amount + " ads for placement " + fbPlacementId + " ...");

        final NativeAd nativeAd = new NativeAd(contextRef.get(), fbPlacementId);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                AdLogger.logAdError(AdNetwork.FACEBOOK, error);
                // Decides between an immediate retry and a cooldown for fbPlacementId.
                applyErrorCooldown(error, amount, retryCount, fbPlacementId, types, placement);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is stored under the position string. fbPlacementId is passed only for
                // logging.
                onFacebookAdArrived((NativeAd) ad, fbPlacementId, amount, retryCount, types, placement);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // types controls which media the SDK fetches with the ad. cacheAds passes NONE.
        nativeAd.loadAd(types);
    }

    /**
     * Shared error step of the caching path, called by the Facebook and DFP sources with the key
     * each one uses. A retry skips DFP, costs one from the budget and sets no cooldown. Example:
     * code 1001 with budget 2 and the key free retries with budget 1. Code 1002 blocks the key for
     * 30 minutes through setCooldownFor.
     */
    private void applyErrorCooldown(AdError error, int amount, int retryCount, String fbPlacementId, EnumSet<NativeAd.MediaCacheFlag> types, AdPlacement placement) {
        AppLogger.debug(TAG, "[CACHE, ERROR] error caching " + amount + " ads for placement " + fbPlacementId + "! (" + error.getErrorCode() + ": " + error.getErrorMessage() + ")");

        // An immediate retry happens only when getErrorCode() is 1001, retries are left and the key is not
        // blocked. Otherwise the key gets a cooldown.
        boolean doRetry = error != null && error.getErrorCode() == 1001 && isNonZero(retryCount) && !isInCooldown(fbPlacementId);
        if (doRetry) {
            cacheAdsInternal(amount, null, minusOne(retryCount), types, placement);
        } else {
            setCooldownFor(fbPlacementId, error);
        }
    }

    /**
     * Asks the in-house mediation controller to load an ad for the position string. Each loaded ad
     * is stored under that string and the chain continues. A failure callback is only logged,
     * which ends caching for this call. If building the controller or loading throws, the work
     * falls back to defaultMediation.
     */
    private void cacheInHouseAds(final int amount, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement) {

        try {
            AdLogger.logInfo(TAG + " [CACHE_ADS]  InHouseMediation - placement: " + (placement != null ? placement.getAdsPositionString() : null));

            // An Activity is passed only when the weakly held context is one; otherwise the
            // controller gets null.
            Activity currentActivity = contextRef != null && contextRef.get() instanceof Activity ? (Activity) contextRef.get() : null;
            MediationAdController mediationAdController = new MediationAdController(currentActivity, new AdEventListener() {
                @Override
                public void onAdRequested(AdNetwork network, String adUnitId) {
                    AppLogger.debug(TAG, "[CACHE] InHouseMediation onAdViewLoaded");

                }

                @Override
                public void onAdLoaded(UnifiedNativeAd ad) {
                    AppLogger.debug(TAG, "[CACHE] InHouseMediation New ad arrived!");
                    BaseNativeAd a = buildInHouseAd(ad, AdSource.IN_HOUSE_MEDIATION);
                    // The position string serves as both the log key and the storage key.
                    onFacebookAdArrived(a, placement.getAdsPositionString(), amount, retryCount, types, placement);
                }

                @Override
                public void onAdFailed(AdNetwork network, String adUnitId) {
                    AppLogger.debug(TAG, "[CACHE] InHouseMediation onNativeAdFailed");
                }
            });


            String alias = placement.getAdsPositionString();
            mediationAdController.loadAd(alias);
        } catch (Exception e) {
            AdLogger.logInfo(TAG + " " + e.toString());
            AdLogger.logInfo(TAG + " [CACHE_ADS] InHouseMediation turned off for placement " + (placement != null ? placement.getAdsPositionString() : null));
            // defaultMediation returns only AdMob or Facebook, so one of the two fallbacks always
            // runs.
            AdSource adSource = defaultMediation(placement);
            switch (adSource) {
                case FACEBOOK_MEDIATION:
                    cacheFacebookAds(amount, retryCount, types, placement);
                    break;

                case ADMOB_MEDIATION:
                    cacheAdMobAds(amount, retryCount, types, placement);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fetches one DFP content ad using the ad unit path as the key and fbPlacementId as the
     * template id. Results are stored under the ad unit path, not the position string. On success
     * the chain continues with the same id and budget, so DFP stays chosen while the path
     * resolves. Example: amount 3 runs DFP for 3, 2 and 1. Errors are keyed by the ad unit path.
     */
    private void cacheDfpAds(final String fbPlacementId, final int amount, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement) {
        final String placementName = getPlacementKey(placement);
        AppLogger.debug(TAG, "[CACHE] Caching " + amount + " ads for dfp placement " + placementName + " ...");

        AppLogger.debug(TAG, "[DFP, CACHE] Caching also from DFP placement " + placementName);
        fetchNativeAd(getPlacementKey(placement), fbPlacementId, new AdsLoadListener() {

            @Override
            public void onAdsLoaded(ArrayList<NativeAd> ads) {

                // A null result still counts as one step, so the chain can end with fewer ads than
                // asked for.
                if (ads != null) {
                    addCachedAds(placementName, ads);
                }

                int adsLeft = amount - 1;
                if (adsLeft > 0) {
                    AppLogger.debug(TAG, "[DFP, CACHE, CONTINUE] Successfully cached 1 ad for placement " + placementName + "! Requesting " + adsLeft + " more..");
                    cacheAdsInternal(adsLeft, fbPlacementId, retryCount, types, placement);
                }
            }

            @Override
            public void onAdsError(AdError error) {
                AppLogger.debug(TAG, "[DFP, CACHE, CONTINUE] Unable to get ads from DFP for " + placementName + ", asking for FAN ads instead...");
                // A retry from here passes a null id, so the next round moves to mediation as the
                // log message says.
                applyErrorCooldown(error, amount, retryCount, placementName, types, placement);
            }

            @Override
            public void onAdsRetrieved(ArrayList<NativeAd> partialResult) {
            }

            @Override
            public void onRetryAfter(long millis) {
            }
        });
    }

    /**
     * DFP needs both a non-null id and an ad unit path, and the path is non-null only when
     * isAdsConfigReady holds. Otherwise in-house mediation wins when it is enabled and its
     * placement list has the position string. Failing that, defaultMediation decides. Example:
     * null id, mediation off, AdMob id present gives ADMOB_MEDIATION.
     */
    private AdSource chooseMediation(AdPlacement placement, String fbPlacementId) {
        AdSource adSource = null;

        if (fbPlacementId != null && getPlacementKey(placement) != null) {
            adSource = AdSource.DFP;
        } else {
            MXMApiService mediationService = ConfigManager.getService(ServiceType.MXM_MEDIATION);
            boolean shouldUseInHouseMedation = isInHouseMediationEnabled() && mediationService.getConfigPlacementList().contains(placement.getAdsPositionString());
            adSource = shouldUseInHouseMedation ? AdSource.IN_HOUSE_MEDIATION : defaultMediation(placement);
        }
        return adSource;
    }

    /**
     * The checks short-circuit left to right, so getConfig is reached only when the service
     * exists.
     */
    private boolean isInHouseMediationEnabled() {
        MXMApiService mediationService = ConfigManager.getService(ServiceType.MXM_MEDIATION);
        return ConfigManager.isMediationEnabled()
                && mediationService != null
                && mediationService.getConfig().isEnabled();
    }

    /**
     * Gates getPlacementKey. When false, every placement key is null, which turns off DFP routing
     * and empties the ad-unit-path half of each lookup.
     */
    public boolean isAdsConfigReady() {
        return AppConfig.isAdsEnabled()
                && appAdsService != null
                && appAdsService.isEnabled()
                && appAdsService.isDirectDealEnabled();
    }

    /**
     * @param adPlacement the specific unit where ads will be displayed
     * @return a {@code String} with the {@code placement_key} for the given {@code adPlacement}<br/>
     * if everything is correctly setup, otherwise {@code null}
     */
    public String getPlacementKey(AdPlacement adPlacement) {
        // Returns null when the config is not ready, when a floating placement has no bubble
        // service, and for placements such as INTERSTITIAL_PLAYER and INTERSTITIAL_LYRICS that
        // fall to default. adPlacement must be non-null once the config is ready, since a switch
        // on null throws.
        if (isAdsConfigReady()) {
            switch (adPlacement) {
                case PLAYER_FOOTER:
                    return appAdsService.getPlayerFooterPlacement().adUnitPath;
                case SPOTIFY_FOOTER:
                    return appAdsService.getSpotifyFooterPlacement().adUnitPath;
                case MY_MUSIC:
                    return appAdsService.getMyMusicPlacement().adUnitPath;
                case LYRICS_FOOTER:
                    return appAdsService.getLyricsPlacement().adUnitPath;
                case SCROBBLER_FOOTER:
                    return appAdsService.getScrobblerPlacement().adUnitPath;
                case EXTERNAL_FOOTER:
                    return appAdsService.getDefaultFooterPlacement().adUnitPath;
                case LOCKSCREEN:
                    return appAdsService.getLockscreenPlacement().adUnitPath;
                case LOCKSCREEN_V2:
                    return appAdsService.getLockscreenV2Placement().adUnitPath;
                case SEARCH:
                    return appAdsService.getSearchPlacement().adUnitPath;
                case MUSIC_ID_FOOTER:
                    return appAdsService.getMusicIdPlacement().adUnitPath;
                case INTERSTITIAL_OPEN:
                    return appAdsService.getInterstitialOpenPlacement().adUnitPath;
                case INTERSTITIAL_BACK:
                    return appAdsService.getInterstitialBackPlacement().adUnitPath;
                case FLOATING_BUBBLE:
                    return bubbleService != null ? bubbleService.getBubbleAdUnitPath() : null;
                case FLOATING_FOOTER:
                    return bubbleService != null ? bubbleService.getFooterAdUnitPath() : null;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * @param adPlacement the specific unit where ads will be displayed
     * @return a {@code String} with the {@code placement_name} for the given {@code adPlacement},
     * or {@code null} for placements without one
     */
    public String getPlacementName(AdPlacement adPlacement) {
        // Unlike getPlacementKey, this is not gated by isAdsConfigReady. For every non-floating
        // placement it reads appAdsService directly, so refreshServices must already have found
        // the APPADS service. The result is the Facebook placement id and that path's cooldown
        // key.
        switch (adPlacement) {
            case PLAYER_FOOTER:
                return appAdsService.getPlayerFooterPlacement().adPlacementId;
            case SPOTIFY_FOOTER:
                return appAdsService.getSpotifyFooterPlacement().adPlacementId;
            case MY_MUSIC:
                return appAdsService.getMyMusicPlacement().adPlacementId;
            case LYRICS_FOOTER:
                return appAdsService.getLyricsPlacement().adPlacementId;
            case SCROBBLER_FOOTER:
                return appAdsService.getScrobblerPlacement().adPlacementId;
            case EXTERNAL_FOOTER:
                return appAdsService.getDefaultFooterPlacement().adPlacementId;
            case LOCKSCREEN:
                return appAdsService.getLockscreenPlacement().adPlacementId;
            case LOCKSCREEN_V2:
                return appAdsService.getLockscreenV2Placement().adPlacementId;
            case SEARCH:
                return appAdsService.getSearchPlacement().adPlacementId;
            case MUSIC_ID_FOOTER:
                return appAdsService.getMusicIdPlacement().adPlacementId;
            case INTERSTITIAL_OPEN:
                return appAdsService.getInterstitialOpenPlacement().adPlacementId;
            case INTERSTITIAL_BACK:
                return appAdsService.getInterstitialBackPlacement().adPlacementId;
            case FLOATING_BUBBLE:
                return bubbleService != null ? bubbleService.getFbAdPlacementId() : null;
            case FLOATING_FOOTER:
                return bubbleService != null ? bubbleService.getFooterAdsFbPlacementId() : null;
            case INTERSTITIAL_PLAYER:
                return appAdsService.getInterstitialLyricsPlayerPlacement().adPlacementId;
            case INTERSTITIAL_LYRICS:
                return appAdsService.getInterstitialLyricsLyricsPlacement().adPlacementId;
        }

        return null;
    }

    /**
     * @param adPlacement the specific unit where ads will be displayed
     * @return a {@code String} with the {@code placement_alias} for the given {@code adPlacement},
     * or {@code null} for placements without one
     */
    public String getPlacementAlias(AdPlacement adPlacement) {
        // Has the same precondition on appAdsService as getPlacementName. A non-null result makes
        // defaultMediation choose AdMob and becomes the ad unit id for AdMob requests.
        switch (adPlacement) {
            case PLAYER_FOOTER:
                return appAdsService.getPlayerFooterPlacement().admobPlacementId;
            case SPOTIFY_FOOTER:
                return appAdsService.getSpotifyFooterPlacement().admobPlacementId;
            case MY_MUSIC:
                return appAdsService.getMyMusicPlacement().admobPlacementId;
            case LYRICS_FOOTER:
                return appAdsService.getLyricsPlacement().admobPlacementId;
            case SCROBBLER_FOOTER:
                return appAdsService.getScrobblerPlacement().admobPlacementId;
            case EXTERNAL_FOOTER:
                return appAdsService.getDefaultFooterPlacement().admobPlacementId;
            case LOCKSCREEN:
                return appAdsService.getLockscreenPlacement().admobPlacementId;
            case LOCKSCREEN_V2:
                return appAdsService.getLockscreenV2Placement().admobPlacementId;
            case SEARCH:
                return appAdsService.getSearchPlacement().admobPlacementId;
            case MUSIC_ID_FOOTER:
                return appAdsService.getMusicIdPlacement().admobPlacementId;
            case INTERSTITIAL_OPEN:
                return appAdsService.getInterstitialOpenPlacement().admobPlacementId;
            case INTERSTITIAL_BACK:
                return appAdsService.getInterstitialBackPlacement().admobPlacementId;
            case FLOATING_BUBBLE:
                return bubbleService != null ? bubbleService.getAdmobAdPlacementId() : null;
            case FLOATING_FOOTER:
                return bubbleService != null ? bubbleService.getFooterAdsAdmobPlacementId() : null;
            case INTERSTITIAL_PLAYER:
                return appAdsService.getInterstitialLyricsPlayerPlacement().admobPlacementId;
            case INTERSTITIAL_LYRICS:
                return appAdsService.getInterstitialLyricsLyricsPlacement().admobPlacementId;
        }

        return null;
    }

    private AdSource defaultMediation(AdPlacement placement) {
        // Example: an AdMob id of null for the placement gives FACEBOOK_MEDIATION; any id gives
        // ADMOB_MEDIATION.
        return getPlacementAlias(placement) != null ? AdSource.ADMOB_MEDIATION : AdSource.FACEBOOK_MEDIATION;
    }

    /**
     * Converts the AdMob ad into a UnifiedNativeAd and names its network from the loader. When
     * tracking is enabled, the call-to-action text is replaced by that name plus "_am" before
     * wrapping.
     */
    private BaseNativeAd buildAdMobAd(com.google.android.gms.ads.formats.NativeAd ad, com.google.android.gms.ads.AdLoader network, AdPlacement placement, com.google.android.gms.ads.AdListener callback) {
        UnifiedNativeAd unified = UnifiedNativeAd.fromAdMob(ad);
        String networkName = ContextUtils.getNetworkName(network);
        if (MXMAdManager.getInstance().isTrackingEnabled()) unified.setCallToAction(networkName + "_am");
        return buildAd(unified, AdSource.ADMOB_MEDIATION, networkName);
    }

    private BaseNativeAd buildInHouseAd(UnifiedNativeAd ad, AdSource adSource) {
        return buildAd(ad, adSource, null);
    }

    /**
     * Wraps a UnifiedNativeAd into a BaseNativeAd so every source fits the NativeAd pool. The icon
     * is optional. The large image is the cover image when present, otherwise the first image,
     * otherwise null. The click and impression hooks do nothing here.
     */
    private BaseNativeAd buildAd(UnifiedNativeAd ad, AdSource adSource, String networkName) {
        String iconUrl = null;
        String imageUrl = null;
        String videoCoverUrl = null;

        if (ad.getIcon() != null) {
            iconUrl = ad.getIcon().getUrl();
        }

        if (!ad.getImages().isEmpty()) {
            UnifiedNativeAd.AdImage adImg = ad.getImages().get(0);
            imageUrl = adImg.getUrl();
        }

        if (ad.getCoverImage() != null) {
            videoCoverUrl = ad.getCoverImage().getUrl();
        }

        BaseNativeAd baseNativeAd = new BaseNativeAd(contextRef.get(),
                ad.getTitle(), ad.getDescription(),
                ad.getCallToAction(), iconUrl,
                videoCoverUrl != null ? videoCoverUrl : imageUrl, "") {

            @Override
            protected void onViewClicked(View v) { }

            @Override
            protected void onImpression() { }
        };

        baseNativeAd.setAdSource(adSource);
        // The wrapped SDK ad is kept as extra data. isCachedAdValid later tests for it with
        // hasExtraData.
        baseNativeAd.setExtraData(ad.getNativeAd());
        // A given network name is lowercased. Otherwise the type name comes from the ad's own
        // network value.
        if (networkName != null) baseNativeAd.setAdTypeName(networkName.toLowerCase());
        else baseNativeAd.setAdTypeName(ad.getNetwork().toString());
        return baseNativeAd;
    }

    /**
     * Store-and-continue step for one newly loaded mediation ad. The ad always goes under the
     * position string, and adsKey is only logged. The next round gets a null id (no DFP) and the
     * same budget. Example: amount 2 stores one ad, calls cacheAdsInternal with 1, stores a second
     * ad and logs success.
     */
    private void onFacebookAdArrived(NativeAd nativeAd, String adsKey, int amount, int retryCount, EnumSet<NativeAd.MediaCacheFlag> types, AdPlacement placement) {

        AppLogger.debug(TAG, "[CACHE] New ad arrived!");

        ArrayList<NativeAd> adList = new ArrayList<>();
        adList.add(nativeAd);
        addCachedAds(placement.getAdsPositionString(), adList);

        if (amount - 1 > 0) {
            AppLogger.debug(TAG, "[CACHE, CONTINUE] Successfully cached 1 ad for placement " + adsKey + "! Requesting " + (amount - 1) + " more..");
            cacheAdsInternal(amount - 1, null, retryCount, types, placement);
        } else {
            AppLogger.debug(TAG, "[CACHE] Successfully cached ads for placement " + adsKey + "!");
        }
    }

    /**
     * Main request flow. It drains the pool first, then fetches the missing ads from the chosen
     * source. Fetch callbacks re-enter here with loadCount + 1, and getAdLimit compares against
     * that count. It returns false only when the weak context is gone or the Facebook source is
     * cooling down. Example: amount 3, with 1 ad under the ad unit path and 1 under the position
     * string, leaves 1 missing.
     */
    public boolean loadAdsInternal(final int amount, String fbKey, final AdsLoadListener listener, int loadCount, int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement) {
        if (contextRef == null  || contextRef.get() == null) {
            releaseInstance();
            return false;
        }

        // The ad unit path is drained first, and the position string supplies only what is still
        // missing.
        final ArrayList<NativeAd> cachedForAll = takeCachedAds(amount, new String[]{getPlacementKey(placement)});
        final ArrayList<NativeAd> cachedForThis = takeCachedAds(amount - cachedForAll.size(), new String[]{placement.getAdsPositionString()});
        final ArrayList<NativeAd> cached = new ArrayList<>();
        // The delivered list puts the position-string ads before the ad-unit-path ads.
        cached.addAll(cachedForThis);
        cached.addAll(cachedForAll);
        final int missingAmount = amount - cached.size();

        AppLogger.debug(TAG, "[CACHE] Already have " + cached.size() + " ads cached!, asking for " + missingAmount + " more...");

        // An amount of 0 also lands here and delivers an empty list without any request.
        if (missingAmount == 0) {
            AppLogger.debug(TAG, "[END] Already have enough ads!");
            if (listener != null) {
                listener.onAdsLoaded(cached);
            }
            return true;
        }

        // fbKey is non-null on the first round from loadAds and on DFP follow-ups. Other
        // follow-ups pass null, which skips DFP.
        AdSource adSource = chooseMediation(placement, fbKey);

        switch (adSource) {
            case DFP:
                requestDfpAds(fbKey, amount, loadCount, retryCount, types, placement, missingAmount, cached, cachedForAll, cachedForThis, listener);
                break;

            case IN_HOUSE_MEDIATION:
                requestInHouseAds(amount, loadCount, retryCount, types, placement, cached, listener, missingAmount);
                break;

            case FACEBOOK_MEDIATION:
                // The only source whose result is returned, so a blocked Facebook key reaches the
                // caller as false.
                return requestFacebookAds(amount, loadCount, retryCount, types, placement, cached, listener, missingAmount);

            case ADMOB_MEDIATION:
                requestAdMobAds(amount, loadCount, retryCount, types, placement, cached, listener, missingAmount);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Requests one AdMob ad for the missing amount. Failures are turned into an AdError and
     * handled by onRequestError, keyed by the AdMob id. A loaded ad is wrapped and merged with the
     * already-taken ads in onAdLoaded.
     */
    private void requestAdMobAds(final int amount, final int loadCount, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement, final ArrayList<NativeAd> cached, final AdsLoadListener listener, final int missingAmount) {
        final String adsKey = getPlacementAlias(placement);

        AppLogger.debug(TAG, "[REQUEST] Requested " + amount + " ads for AdMob placement " + adsKey + " ...");

        AdMobLoadHandler adLoader = new AdMobLoadHandler() {
            @Override
            public void onAdFailed(int errorCode) {
                AdLogger.logAdError(AdNetwork.ADMOB, errorCode);
                // Wrapping the int code lets onRequestError and setCooldownFor read it through
                // getErrorCode, like Facebook errors. The message is empty.
                AdError error = new AdError(errorCode, "");
                onRequestError(error, cached, listener, amount, loadCount, retryCount, adsKey, missingAmount, types, placement);
            }

            @Override
            public void onAdLoaded(com.google.android.gms.ads.formats.NativeAd ad, com.google.android.gms.ads.AdLoader network) {
                BaseNativeAd a = buildAdMobAd(ad, network, placement, this.getEventListener());
                NativeAdFetcher.this.onAdLoaded(a, cached, amount, listener, placement, missingAmount, loadCount, retryCount, types);
            }

            @Override
            public void onAdShown(com.google.android.gms.ads.formats.NativeAd ad) {
                UnifiedNativeAd.notifyAdOpened(ad, placement.getAdsPositionString());
            }
        };

        fetchNativeAdRequest(adsKey, adLoader.getLoadListener(), adLoader.getEventListener(), placement);
    }

    /**
     * Shared AdLoader set-up for both AdMob paths. For floating and lockscreen placements, it
     * first runs the AdNetworkConfig start step when MXMAdManager holds at least one context.
     * Video ads autoplay. nativeListener serves as both the native and the general listener, and
     * the third argument becomes the ad listener.
     */
    private void fetchNativeAdRequest(String adKey, AdMobNativeListener nativeListener, com.google.android.gms.ads.AdListener interstitialCallback, AdPlacement placement) {
        if ((isFloatingPlacement(placement)
                || isLockscreenPlacement(placement))
                && MXMAdManager.getInstance().getContexts().size() > 0) {
            AdNetworkConfig.startFlurry(contextRef.get());
        }

        VideoOptions videoOptions = new VideoOptions
                .Builder()
                .setAutoplay(true)
                .build();

        com.google.android.gms.ads.AdLoader adNetwork2 = new com.google.android.gms.ads.AdLoader
                .Builder(contextRef.get().getApplicationContext(), adKey)
                .withNativeListener(nativeListener)
                .withListener(nativeListener)
                .withAdListener(interstitialCallback)
                .withVideoOptions(videoOptions)
                .build();

        // The handler gets the loader it reports on before the request starts.
        nativeListener.setListener(adNetwork2);
        // The request settings come from AdTestDeviceHelper for the current context.
        adNetwork2.loadAd(AdTestDeviceHelper.buildAdRequestSettings(contextRef.get()).build());
    }

    private boolean isFloatingPlacement(AdPlacement placement) {
        // placement must be non-null; equals is called on it.
        return placement.equals(AdPlacement.FLOATING_BUBBLE) || placement.equals(AdPlacement.FLOATING_FOOTER);
    }

    private boolean isLockscreenPlacement(AdPlacement placement) {
        return placement.equals(AdPlacement.LOCKSCREEN) || placement.equals(AdPlacement.LOCKSCREEN_V2);
    }

    /**
     * Requests one Facebook ad for the missing amount. While the placement name is blocked, the
     * listener gets onRetryAfter with the remaining time and the method returns false. Otherwise
     * it returns true right away; errors go to onRequestError and loaded ads to onAdLoaded.
     */
    private boolean requestFacebookAds(final int amount, final int loadCount, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement, final ArrayList<NativeAd> cached, final AdsLoadListener listener, final int missingAmount) {
        final String fbPlacementId = getPlacementName(placement);

        if (isInCooldown(fbPlacementId)) {
            AppLogger.debug(TAG, "[REQUEST, AVOID] avoiding new request for Facebook placement " + fbPlacementId + " (" + getCooldownRemainingSeconds(fbPlacementId) + "s. left)");
            if (listener != null) {
                // The value passed is the one from getCooldownRemainingSeconds.
                listener.onRetryAfter(getCooldownRemainingSeconds(fbPlacementId));
            }
            return false;
        }

        AppLogger.debug(TAG, "[REQUEST] Requested " + amount + " Facebook for placement " + fbPlacementId + " ...");

        final NativeAd nativeAd = new NativeAd(this.contextRef.get(), fbPlacementId);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                AdLogger.logAdError(AdNetwork.FACEBOOK, error);
                onRequestError(error, cached, listener, amount, loadCount, retryCount, fbPlacementId, missingAmount, types, placement);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                NativeAdFetcher.this.onAdLoaded((NativeAd) ad, cached, amount, listener, placement, missingAmount, loadCount, retryCount, types);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        nativeAd.loadAd(types);
        return true;
    }

    /**
     * Requests one ad from in-house mediation. Failures are reported as AdError.INTERNAL_ERROR,
     * keyed by the position string. If building the controller or loading throws, the round falls
     * back to the Facebook or AdMob request chosen by defaultMediation.
     */
    private void requestInHouseAds(final int amount, final int loadCount, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement, final ArrayList<NativeAd> cached, final AdsLoadListener listener, final int missingAmount) {
        try {
            Activity currentActivity = contextRef != null && contextRef.get() instanceof Activity ? (Activity) contextRef.get() : null;
            // The controller reports a failure for each network of its chain and goes on trying, so
            // the listener gets only the first outcome; a later fill is kept for the next request.
            final boolean[] answered = {false};
            MediationAdController mediationAdController = new MediationAdController(currentActivity, new AdEventListener() {
                @Override
                public void onAdRequested(AdNetwork network, String adUnitId) {
                }

                @Override
                public void onAdLoaded(UnifiedNativeAd ad) {
                    BaseNativeAd a = buildInHouseAd(ad, AdSource.IN_HOUSE_MEDIATION);
                    if (answered[0]) {
                        ArrayList<NativeAd> late = new ArrayList<>();
                        late.add(a);
                        addCachedAds(placement.getAdsPositionString(), late);
                        return;
                    }
                    answered[0] = true;
                    NativeAdFetcher.this.onAdLoaded(a, cached, amount, listener, placement, missingAmount, loadCount, retryCount, types);
                }

                @Override
                public void onAdFailed(AdNetwork network, String adUnitId) {
                    if (answered[0]) return;
                    answered[0] = true;
                    // The cooldown and retry key on this path is the position string.
                    onRequestError(AdError.INTERNAL_ERROR, cached, listener, amount, loadCount, retryCount, placement.getAdsPositionString(), missingAmount, types, placement);
                }
            });
            String alias = placement.getAdsPositionString();
            mediationAdController.loadAd(alias);
        } catch (Exception e) {
            AdLogger.logInfo(TAG + " " + e.toString());
            AdLogger.logInfo(TAG + " [GET_ADS] InHouseMediation turned off for placement " + (placement != null ? placement.getAdsPositionString() : null));
            AdSource adSource = defaultMediation(placement);
            switch (adSource) {
                case FACEBOOK_MEDIATION:
                    requestFacebookAds(amount, loadCount, retryCount, types, placement, cached, listener, missingAmount);
                    break;

                case ADMOB_MEDIATION:
                    requestAdMobAds(amount, loadCount, retryCount, types, placement, cached, listener, missingAmount);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fetches one DFP content ad and merges it with the ads already taken from the pool. If that
     * is still short, every taken ad plus the new one goes back to the pool, and loadAdsInternal
     * restarts with the full amount, which takes them out again. Example: amount 2 with an empty
     * pool gets 1 ad, puts it back under the ad unit path, and the next round takes it and asks
     * DFP for 1 more.
     */
    private void requestDfpAds(final String fbKey, final int amount, final int loadCount, final int retryCount, final EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement, final int missingAmount, final ArrayList<NativeAd> cached, final ArrayList<NativeAd> cachedForAll, final ArrayList<NativeAd> cachedForThis, final AdsLoadListener listener) {
        final String placementAlias = getPlacementKey(placement);
        AppLogger.debug(TAG, "[DFP, REQUEST] Requested " + amount + " ads also for DFP placement " + placementAlias + " ...");

        fetchNativeAd(placementAlias, fbKey, new AdsLoadListener() {

            @Override
            public void onAdsLoaded(ArrayList<NativeAd> result) {
                AppLogger.debug(TAG, "[DFP, REQUEST, COMPLETE] received ad from DFP for " + placementAlias);

                int missingAmount2 = missingAmount;
                if (result != null) {
                    // New DFP ads join the group that goes back under the ad unit path if another
                    // round is needed.
                    cachedForAll.addAll(result);
                    missingAmount2 = missingAmount - result.size();

                    // result becomes the delivered list: the new ads first, then the ads from the
                    // pool.
                    result.addAll(cached);

                }

                if (missingAmount2 > 0) {
                    AppLogger.debug(TAG, "[DFP, REQUEST, CONTINUE ] asking for more ads from DFP for " + placementAlias);
                    addCachedAds(placement.getAdsPositionString(), cachedForThis);
                    addCachedAds(placementAlias, cachedForAll);
                    // The DFP key is kept, so the next round tries DFP again, with one retry
                    // fewer.
                    loadAdsInternal(amount, fbKey, listener, plusOne(loadCount), minusOne(retryCount), types, placement);
                } else {
                    listener.onAdsLoaded(result);
                }
            }

            @Override
            public void onAdsError(AdError error) {
                AppLogger.debug(TAG, "[DFP, REQUEST] Unable to get DFP ads for " + placementAlias + ", requesting some other network ads instead...");
                // Taken ads go back to their original keys before the restart, so the next round
                // can take them again.
                addCachedAds(placement.getAdsPositionString(), cachedForThis);
                addCachedAds(placementAlias, cachedForAll);
                // A null key moves the next round to mediation.
                loadAdsInternal(amount, null, listener, plusOne(loadCount), minusOne(retryCount), types, placement);
            }

            @Override
            public void onAdsRetrieved(ArrayList<NativeAd> partialResult) {
            }

            @Override
            public void onRetryAfter(long millis) {
            }
        });
    }

    /**
     * Shared error step of the request path. If any pool ads were taken, they go to onAdsRetrieved
     * as a partial result and the key gets a cooldown. Otherwise, a retry either switches to
     * background caching once loadCount reaches the ad limit, or starts another round; both exits
     * skip the cooldown at the end.
     */
    private void onRequestError(AdError error, ArrayList<NativeAd> cached, AdsLoadListener listener, int amount, final int loadCount, int retryCount, String adsKey, int missingAmount, EnumSet<NativeAd.MediaCacheFlag> types, final AdPlacement placement) {
        boolean doRetry;
        if (cached != null && cached.size() > 0) {
            AppLogger.debug(TAG, "[END, ERROR] error occurred, but we have some ads (partial result " + cached.size() + "/" + amount + ")");
            if (listener != null) {
                listener.onAdsRetrieved(cached);
            }
        } else { //error with 0 ads
            AppLogger.debug(TAG, "[ERROR] error fetching ads: " + (error != null ? "[" + error.getErrorCode() + "] " + error.getErrorMessage() : "null"));

            // Retries only when getErrorCode() is 1001, retries remain and the key is not blocked. In any
            // other case the error goes to the listener and a cooldown is set below.
            doRetry = error != null && error.getErrorCode() == 1001 && isNonZero(retryCount) && !isInCooldown(adsKey);
            if (doRetry) {
                int adLimit = getAdLimit(placement);
                // Example: limit 2 switches to caching at loadCount 2. A limit of -1 never
                // switches.
                boolean shouldCache = adLimit >= 0 && loadCount >= adLimit;

                if (shouldCache) {
                    AppLogger.debug(TAG, "[RETRY][CACHE] retryCount: " + loadCount + " - maxRetries: " + retryCount);
                    // Passing the ad unit path as the id makes the caching chain start with DFP
                    // when that path exists.
                    cacheAdsInternal(amount, getPlacementKey(placement), retryCount, types, placement);

                    if (listener != null) {
                        listener.onAdsError(error);
                    }

                    return;
                }

                if (placement == AdPlacement.PLAYER_FOOTER) {
                    AppLogger.debug(TAG, "[RETRY] retryCount: " + loadCount + " - maxRetries: " + retryCount);
                }

                // cached is empty in this branch, so missingAmount is the whole amount of this
                // round.
                loadAdsInternal(missingAmount, null, listener, plusOne(loadCount), minusOne(retryCount), types, placement);
                return;
            } else {
                if (listener != null) {
                    listener.onAdsError(error);
                }
            }
        }

        // Reached after a partial result or an error with no retry. For codes that setCooldownFor
        // does not list, this clears any earlier block.
        setCooldownFor(adsKey, error);
    }

    /**
     * Success step of the request path. It merges the new ad with the ads already taken from the
     * pool. When that makes the full amount, the list is delivered. Otherwise the merged ads go
     * back under the position string and another round starts. Example: amount 3 with 1 taken ad
     * gives 2, which are parked, and the next round takes them back with 1 missing.
     */
    private void onAdLoaded(NativeAd nativeAd, ArrayList<NativeAd> cached, int amount, AdsLoadListener listener, AdPlacement placement, int missingAmount, int loadCount, int retryCount, EnumSet<NativeAd.MediaCacheFlag> types) {
        ArrayList<NativeAd> res = new ArrayList<>();
        res.add(nativeAd);
        if (cached != null) {
            res.addAll(cached);
        }

        if (res.size() > amount) {
            ArrayList<NativeAd> extra = (ArrayList) res.subList(0, amount - res.size());

            res.removeAll(extra);

            addCachedAds(placement.getAdsPositionString(), extra);
        }

        if (res.size() == amount) {
            AppLogger.debug(TAG, "[END] ads ready!");
            if (listener != null) {
                listener.onAdsLoaded(res);
            }
        } else {
            AppLogger.debug(TAG, "[CONTINUE] fetching more ads!");
            addCachedAds(placement.getAdsPositionString(), res);
            // The full amount is asked for again, since the cached ads are taken back first. Retries
            // stay the same because a load succeeded.
            loadAdsInternal(amount, null, listener, plusOne(loadCount), retryCount, types, placement);
        }
    }

    /**
     * Public request entry: starts at loadCount 0 with the configured retry budget and with
     * KEY_FEATURED, so DFP goes first when the placement has an ad unit path. Returns false when
     * nothing will be requested because the context is gone or Facebook is cooling down.
     */
    public boolean loadAds(int amount, AdsLoadListener listener, EnumSet<NativeAd.MediaCacheFlag> types, AdPlacement placement) {
        return loadAdsInternal(amount, KEY_FEATURED, listener, 0, getRetryLimit(placement), types, placement);
    }

    /**
     * Same as loadAds, with media caching turned off (MediaCacheFlag.NONE).
     */
    public boolean loadAdsDefault(int amount, AdsLoadListener listener, AdPlacement placement) {
        EnumSet<NativeAd.MediaCacheFlag> types = EnumSet.of(NativeAd.MediaCacheFlag.NONE);
        return loadAdsInternal(amount, KEY_FEATURED, listener, 0, getRetryLimit(placement), types, placement);
    }

    /**
     * auxiliary method to check whether there are cached available ads. <b>Always returns the complete result without
     * any call to an ad service!</b> Use only when you already have ads to display but want to know
     * how many more are available at cache too.
     * If used to decide whether a service call is necessary, might lead to a high number
     * of calls to the cache service or to a low number of shown ads.
     *
     * @see #loadAds(int, AdsLoadListener, EnumSet, AdPlacement) for a more complete ads retrieval
     */
    public ArrayList<NativeAd> getCachedAds(int amount, AdPlacement placement) {
        // The returned ads are removed from the pool, so the caller owns them and they will not be
        // served twice. The result can hold fewer than amount; missingAmount is only logged.
        final ArrayList<NativeAd> cachedForAll = takeCachedAds(amount, new String[]{getPlacementKey(placement)});
        final ArrayList<NativeAd> cachedForThis = takeCachedAds(amount - cachedForAll.size(), new String[]{placement.getAdsPositionString()});
        final ArrayList<NativeAd> cached = new ArrayList<>();
        cached.addAll(cachedForThis);
        cached.addAll(cachedForAll);
        final int missingAmount = amount - cached.size();

        AppLogger.debug(TAG, "[getCachedAds][CACHE] Already have " + cached.size() + " ads cached!, asking for " + missingAmount + " more...");

        return cached;
    }



    /**
     * Utility method that directly fetches a single ad from the service and invokes a callback
     * for the loading status: {@code onAdsLoaded()} if ad loaded; {@code onAdsError()} otherwise
     */
    private void fetchNativeAd(String adKey, String placementId, final AdsLoadListener listener) {

        // When the weak context is gone, the method returns without calling the listener at all.
        if (contextRef != null && contextRef.get() != null) {
            try {
                com.google.android.gms.ads.AdLoader contentAd = new com.google.android.gms.ads.AdLoader.Builder(contextRef.get(), adKey)
                        .loadContentAd(placementId, new NativeCustomTemplateAd.ContentAdListener() {

                            @Override
                            public void onAdLoaded(final NativeCustomTemplateAd ad) {
                                // The context can be cleared between request and callback. The
                                // listener then gets INTERNAL_ERROR instead of an ad.
                                if (contextRef == null || contextRef.get() == null) {
                                    listener.onAdsError(AdError.INTERNAL_ERROR);
                                } else {
                                    ArrayList<NativeAd> result = new ArrayList<>();
                                    // Each callback delivers a one-element list.
                                    result.add(DfpNativeAd.create(contextRef.get(), ad));
                                    listener.onAdsLoaded(result);
                                }
                            }

                        }, null)
                        .withAdListener(new com.google.android.gms.ads.AdListener() {
                            @Override
                            public void onAdFailed(int errorCode) {
                                super.onAdFailed(errorCode);

                                // Codes 0, 1, 2 and 3 map to the matching AdError constants. Any
                                // other code stays INTERNAL_ERROR, so cooldown rules keyed on
                                // getErrorCode see the mapped value.
                                AdError s = AdError.INTERNAL_ERROR;
                                switch (errorCode) {
                                    case 0:
                                        s = AdError.INTERNAL_ERROR;
                                        break;
                                    case 1:
                                        s = AdError.SERVER_ERROR;
                                        break;
                                    case 2:
                                        s = AdError.NETWORK_ERROR;
                                        break;
                                    case 3:
                                        s = AdError.NO_FILL;
                                        break;
                                    default:
                                        break;
                                }

                                listener.onAdsError(s);
                            }

                        })
                        .build();

                // The request is a default PublisherAdRequest, with none of the test-device
                // settings used by the AdMob path.
                contentAd.load(new PublisherAdRequest.Builder().build());

            } catch (Exception e) {
                e.printStackTrace();
                // A failure while building or starting the loader is reported as INTERNAL_ERROR,
                // like a failed load.
                if (listener != null) {
                    listener.onAdsError(AdError.INTERNAL_ERROR);
                }
            }
        }
    }

    /**
     * Clears only the static reference. Pools and cooldowns stay with this object, so the next
     * instance starts empty.
     */
    private void releaseInstance() {
        instance = null;
    }

    /**
     * error must be non-null, since its code is read at once. Each call overwrites any earlier
     * deadline for adsKey, either with a new one or with 0.
     */
    private void setCooldownFor(String adsKey, AdError error) {
        long duration = 0;
        // Only listed getErrorCode() values block the key: 1001, 2000 and 2001 for 30 s (30000 ms), and 1002
        // for 30 minutes (1800000 ms). 1000 and any other value clear the block.
        switch (error.getErrorCode()) {
            case 1000:
                duration = 0;
                break;

            case 1001:
                duration = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
                break;

            case 1002:
                duration = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
                break;

            case 2000:
                duration = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
                break;

            case 2001:
                duration = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);
                break;

            default:
                break;
        }
        // A duration of 0 stores 0, which isInCooldown treats as free.
        setCooldown(adsKey, duration);
    }

    private boolean isInCooldown(String adsKey) {
        // An unknown key is free, and a stored 0 is always in the past.
        if (retryBlockedUntil.get(adsKey) != null) {
            return System.currentTimeMillis() < retryBlockedUntil.get(adsKey);
        } else {
            return false;
        }
    }

    private void setCooldown(String adsKey, long duration) {
        // Stores an absolute deadline. Example: a 30000 ms cooldown set at time T blocks the key
        // until T + 30000.
        retryBlockedUntil.put(adsKey, duration > 0 ? System.currentTimeMillis() + duration : 0);
    }

    private long getCooldownRemainingSeconds(String adsKey) {
        // Integer division truncates toward zero; for example, 29500 ms left gives 29. Every call
        // here follows an isInCooldown check that returned true, so the key is present.
        return (retryBlockedUntil.get(adsKey) - System.currentTimeMillis()) / 1000;
    }

    /**
     * Creates the list for a new key while holding the map lock, then appends under the list's own
     * lock. New ads go to the end, and takeCachedAds reads from the front, so the oldest ads are
     * served first. An empty ads list still creates the entry.
     */
    private void addCachedAds(String key, ArrayList<NativeAd> ads) {
        ArrayList<NativeAd> cached = cachedAds.get(key);
        if (cached == null) {
            synchronized (cachedAds) {
                cachedAds.put(key, new ArrayList<NativeAd>());
                cached = cachedAds.get(key);
            }
        }
        synchronized (cached) {
            cached.addAll(ads);
        }
    }

    /**
     * Walks the keys in order, taking from the front of each list until amount is met. The taken
     * ads are removed from the pool. Example: amount 3, with 2 ads under the first key and 5 under
     * the second, takes 2 and then 1. An amount of 0 or less returns an empty list, and a null key
     * reads the HashMap's null entry.
     */
    private ArrayList<NativeAd> takeCachedAds(int amount, String[] keys) {
        ArrayList<NativeAd> available = new ArrayList<>();
        if (amount > 0) {
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                ArrayList<NativeAd> cached = cachedAds.get(key);
                if (cached != null) {
                    synchronized (cached) {
                        int toTake = Math.min(amount, cached.size());
                        ArrayList<NativeAd> taken = new ArrayList<>(cached.subList(0, toTake));

                        cached.removeAll(taken);
                        amount -= toTake;

                        available.addAll(taken);
                    }
                }
            }
        }

        return available;
    }

    private int plusOne(int number) {
        return number + 1;
    }

    private int minusOne(int number) {
        // Only positive values shrink: 2 becomes 1, 0 stays 0, and -1 stays -1, so an unlimited
        // budget stays unlimited.
        return number > 0 ? number -1 : number;
    }

    private boolean isNonZero(int number) {
        // True for any negative value, which is how a budget of -1 keeps retries going.
        return number < 0 || number > 0;
    }

    /**
     * Number of request rounds before onRequestError switches to background caching. It is -1,
     * which never switches, when the matching service is missing.
     */
    private int getAdLimit(AdPlacement placement) {
        if (isFloatingPlacement(placement)) {
            return bubbleService != null ? bubbleService.getMaxRetryBeforeCache() : -1;
        } else {
            return appAdsService != null ? appAdsService.getMaxRetryBeforeCache() : -1;
        }
    }

    /**
     * Initial retry budget for both paths. It is -1, meaning unlimited, when the matching service
     * is missing.
     */
    private int getRetryLimit(AdPlacement placement) {
        if (isFloatingPlacement(placement)) {
            return bubbleService != null ? bubbleService.getMaxRetryAfterNoFill() : -1;
        } else {
            return appAdsService != null ? appAdsService.getMaxRetryAfterNoFill() : -1;
        }
    }

    public boolean isCachedAdValid(NativeAd ad, AdPlacement placement) {
        // hasExtraData is checked before the cast, so only wrapped ads reach isAdMob. The matching
        // service must be non-null, since its ad body flag is read directly.
        if (BaseNativeAd.hasExtraData(ad) && ((BaseNativeAd) ad).isAdMob()) {
            if (isFloatingPlacement(placement)) {
                if (!bubbleService.isAdBodyHack()) {
                    return true;
                }
            } else if (!appAdsService.isAdBodyHack()) {
                return true;
            }
        }
        // Facebook, DFP and non-AdMob wrapped ads, and AdMob ads whose service has the ad body
        // flag set, all come out invalid.
        return false;
    }
}
