/*
 * Keeps the app's advertising settings in one object: a master switch, fourteen named ad
 * placements, and tuning values for footer, lockscreen, premium upsell, interstitial and caching
 * behaviour. An instance starts from defaults, and updateFromJson then merges a JSON object into
 * it. A missing key leaves the current value, except each placement's enabled flag, which falls
 * back to false. toJson writes the same keys back, and writeToParcel and readFromParcel move the
 * whole tree between Android components in one fixed field order. AdConfigKeys builds each
 * placement's JSON keys from that placement's name prefix.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There are three ways to build an instance. The no-argument constructor applies setDefaults, the
 * JSON constructor applies those defaults and then merges the JSON, and the Parcel constructor
 * takes every value from the parcel. The getters hand out the live placement and interstitial
 * objects, so a caller that changes one of their public fields changes this configuration too. A
 * later updateFromJson changes those same objects in place, while readFromParcel replaces them
 * with new ones.
 */
public class MXMServiceAppAds implements Parcelable {

    /**
     * When true, updateFromJson returns at once and leaves every value, placements included, as it
     * is. The flag is static, so it governs all instances at the same time.
     */
    private static boolean sParseLocked = false;
    /**
     * Only INTERSTITIAL_CONFIG.readFromJson checks this flag. When it is true the interstitial
     * settings keep their current values, while the rest of updateFromJson still applies. Like
     * sParseLocked, it is shared by every instance.
     */
    private static boolean sDefaultsLocked = false;

    /**
     * Master switch. setDefaults does not touch it, so a new instance holds false until JSON or a
     * parcel supplies it. The lockscreen and interstitial isXxxEnabled helpers require it as well
     * as the placement's own flag.
     */
    private boolean enabled;
    /**
     * setDefaults puts "OfflineDefault" here, and updateFromJson replaces it only when the JSON
     * has cluster_name.
     */
    private String clusterName;
    /**
     * Each placement gets its key prefix and its adUnitPath here. The prefix builds every JSON key
     * of that placement, so "player" reads player_enabled, player_ad_placement_id and
     * player_footer_ads_enabled. These six placements are PLACEMENT_PLAYER objects and also carry
     * footer slot fields.
     */
    private PLACEMENT_PLAYER playerFooterPlacement = new PLACEMENT_PLAYER("player", "/YOUR_NETWORK_CODE/player-footer-expandable");
    private PLACEMENT_PLAYER spotifyFooterPlacement = new PLACEMENT_PLAYER("spotify", "/YOUR_NETWORK_CODE/player-expandable-spotify");
    private PLACEMENT_PLAYER musicIdPlacement = new PLACEMENT_PLAYER("musicid", "/YOUR_NETWORK_CODE/musicid-result");
    private PLACEMENT_PLAYER lyricsPlacement = new PLACEMENT_PLAYER("lyrics", "/YOUR_NETWORK_CODE/lyrics-search");
    /**
     * scrobblerPlacement and externalPlacement share one adUnitPath, but they read separate JSON
     * keys through their different prefixes.
     */
    private PLACEMENT_PLAYER scrobblerPlacement = new PLACEMENT_PLAYER("scrobbler", "/YOUR_NETWORK_CODE/open-from-external");
    private PLACEMENT_PLAYER externalPlacement = new PLACEMENT_PLAYER("external", "/YOUR_NETWORK_CODE/open-from-external");
    /**
     * Plain PLACEMENT objects carry only the enabled flag and the two placement ids on top of
     * their prefix and adUnitPath.
     */
    private PLACEMENT myMusicPlacement = new PLACEMENT("mymusic", "/YOUR_NETWORK_CODE/my-music-library");
    private PLACEMENT lockscreenPlacement = new PLACEMENT("lockscreen", "/YOUR_NETWORK_CODE/lockscreen");
    private PLACEMENT searchPlacement = new PLACEMENT("search", "/YOUR_NETWORK_CODE/search-results");
    /**
     * Interstitial placements add classicInterstitialAdmobPlacementId. The open interstitial and
     * both lyrics interstitials share one adUnitPath and differ only by key prefix.
     */
    private PLACEMENT_INTERSTITIAL interstitialBackPlacement = new PLACEMENT_INTERSTITIAL("interstitial_back", "/YOUR_NETWORK_CODE/interstitial-back-player");
    private PLACEMENT_INTERSTITIAL interstitialOpenPlacement = new PLACEMENT_INTERSTITIAL("interstitial_open", "/YOUR_NETWORK_CODE/interstitial-launch");
    private PLACEMENT_INTERSTITIAL interstitialLyricsPlayerPlacement = new PLACEMENT_INTERSTITIAL("interstitial_lyrics_player", "/YOUR_NETWORK_CODE/interstitial-launch");
    private PLACEMENT_INTERSTITIAL interstitialLyricsLyricsPlacement = new PLACEMENT_INTERSTITIAL("interstitial_lyrics_lyrics", "/YOUR_NETWORK_CODE/interstitial-launch");
    /**
     * Declared last, but setDefaults, updateFromJson, toJson, toString and both parcel methods
     * handle it right after lockscreenPlacement. In the parcel methods that position must stay the
     * same on both sides.
     */
    private PLACEMENT lockscreenV2Placement = new PLACEMENT("lockscreen_v2", "/YOUR_NETWORK_CODE/lockscreen");

    /**
     * The footer expandable values below are read from keys starting with footer_ads_expandable_,
     * split into an intro group and an outro group. setDefaults sets most of them to -1 and both
     * auto-focus-back flags to true.
     */
    private long footerIntroMinTime;
    private long footerExpandableGracePeriod;
    /**
     * minShowedLyrics defaults to 0 and frequencyCap defaults to -1. Both come from the top-level
     * keys min_showed_lyrics and frequency_cap.
     */
    private int minShowedLyrics;
    private int frequencyCap;
    /**
     * Global lyrics restriction, set to NONE by setDefaults. It also serves as the fallback for
     * footerExpandableLyricsRestrictions when the JSON lacks the footer key.
     */
    private LyricsSyncMode adsLyricsRestrictions;
    /**
     * The getter treats this value as seconds and returns milliseconds. The same holds for
     * footerAdsRefreshDelay, lockscreenRefreshTime, lockscreenV2RefreshTime and
     * lockscreenV2GracePeriod through their getters.
     */
    private long footerAdsRefreshTime;
    private int footerAdsRefreshDelay;
    private boolean footerAdsCanClose;
    private int footerExpandableMinShowedLyrics;
    private LyricsSyncMode footerExpandableLyricsRestrictions;
    private long footerIntroMaxDuration;
    private int footerIntroMinShowedLyrics;
    private long footerIntroGracePeriod;
    private int footerIntroSkippableIn;
    private boolean footerIntroAutoFocusBack;
    private long footerOutroMinTime;
    private long footerOutroMaxDuration;
    private int footerOutroMinShowedLyrics;
    private long footerOutroGracePeriod;
    private int footerOutroSkippableIn;
    private boolean footerOutroAutoFocusBack;
    private long mymusicRefreshTime;
    private long lockscreenRefreshTime;
    /**
     * lockscreenShowWhenSecure and lockscreenV2ShowWhenSecure both default to false.
     */
    private boolean lockscreenShowWhenSecure;
    private long lockscreenV2RefreshTime;
    private boolean lockscreenV2ShowWhenSecure;
    /**
     * The lockscreen v2 defaults are: frequency cap -1, grace period 0 seconds, and both the
     * can-close and can-show-without-lyrics flags true. The grace period is an int while the
     * refresh times are longs, and its getter widens it when converting to milliseconds.
     */
    private int lockscreenV2FrequencyCap;
    private int lockscreenV2GracePeriod;
    private boolean lockscreenV2CanClose;
    private boolean lockscreenV2CanShowWithoutLyrics;

    /**
     * setDefaults does not set this, so it stays false until direct_deal_enabled arrives in JSON
     * or a parcel.
     */
    private boolean directDealEnabled;

    // freemium data
    private int premiumMinShowedAds;
    /**
     * Written to and read from the parcel as an int, not a byte like the other booleans of this
     * class, so both sides must keep that width.
     */
    private boolean premiumShowNoFill;
    private int premiumShowAfterAdsClosed;
    /**
     * The only premium value with a non-negative default, which is 15. The other numbers start at
     * -1 and premiumShowNoFill starts at false.
     */
    private int premiumShowAfterAdsClosedDuration;
    private int premiumStoreShowAfterAdsClosed;

    /**
     * setDefaults and readFromParcel replace both configs with fresh objects, while updateFromJson
     * changes them in place.
     */
    private INTERSTITIAL_CONFIG interstitialConfig;
    private INTERSTITIAL_LYRICS_CONFIG interstitialLyricsConfig;

    /**
     * The caching defaults are cacheEnabled false and both retry limits -1, each overridable from
     * its own top-level key.
     */
    private boolean cacheEnabled;
    private int maxRetryAfterNoFill;
    private int maxRetryBeforeCache;

    /**
     * Starts true from this initializer rather than from setDefaults, so only readFromParcel and
     * the ad_body_hack key change it.
     */
    private boolean adBodyHack = true;
    /**
     * canSkipAdsAfter and gracePeriodBetweenAds are longs that setDefaults sets to 0.
     */
    private long canSkipAdsAfter;
    private long gracePeriodBetweenAds;
    /**
     * setDefaults does not set this, so it stays 0 until remove_ads_reward_expiration_time arrives
     * in JSON or a parcel.
     */
    private int removeAdsRewardExpirationTime;

    /**
     * Gives a configuration that works without any server data: defaults are applied and every
     * placement is disabled by its resetDefaults.
     */
    public MXMServiceAppAds() {
        setDefaults();
    }

    /**
     * The field initializers still build default placements first, but readFromParcel then
     * replaces each one with the instance rebuilt from the parcel. setDefaults is not called, so
     * every value comes from the parcel.
     */
    public MXMServiceAppAds(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Resets the placements in place, keeping their prefixes and adUnitPaths, and replaces both
     * interstitial configs with new default objects. enabled, directDealEnabled, adBodyHack and
     * removeAdsRewardExpirationTime are left untouched.
     */
    private void setDefaults() {
        clusterName = "OfflineDefault";

        playerFooterPlacement.resetDefaults();
        spotifyFooterPlacement.resetDefaults();
        musicIdPlacement.resetDefaults();
        lyricsPlacement.resetDefaults();
        scrobblerPlacement.resetDefaults();
        externalPlacement.resetDefaults();
        myMusicPlacement.resetDefaults();
        lockscreenPlacement.resetDefaults();
        lockscreenV2Placement.resetDefaults();
        searchPlacement.resetDefaults();
        interstitialBackPlacement.resetDefaults();
        interstitialOpenPlacement.resetDefaults();
        interstitialLyricsPlayerPlacement.resetDefaults();
        interstitialLyricsLyricsPlacement.resetDefaults();

        adsLyricsRestrictions = LyricsSyncMode.NONE;
        canSkipAdsAfter = 0;
        gracePeriodBetweenAds = 0;
        minShowedLyrics = 0;
        // -1 is the default for frequencyCap, footerAdsRefreshTime and most values set below.
        // footerAdsRefreshDelay, canSkipAdsAfter, gracePeriodBetweenAds, minShowedLyrics and
        // lockscreenV2GracePeriod start at 0 instead.
        frequencyCap = -1;
        footerAdsRefreshTime = -1;
        footerAdsRefreshDelay = 0;
        footerAdsCanClose = true;

        footerExpandableMinShowedLyrics = -1;
        footerExpandableLyricsRestrictions = LyricsSyncMode.NONE;

        footerExpandableGracePeriod = -1;
        footerIntroMinTime = -1;
        footerIntroMaxDuration = -1;
        footerIntroMinShowedLyrics = -1;
        footerIntroGracePeriod = -1;
        footerIntroSkippableIn = -1;
        footerIntroAutoFocusBack = true;
        footerOutroMinTime = -1;
        footerOutroMaxDuration = -1;
        footerOutroMinShowedLyrics = -1;
        footerOutroGracePeriod = -1;
        footerOutroSkippableIn = -1;
        footerOutroAutoFocusBack = true;

        mymusicRefreshTime = -1;
        lockscreenRefreshTime = -1;
        lockscreenShowWhenSecure = false;
        lockscreenV2RefreshTime = -1;
        lockscreenV2ShowWhenSecure = false;
        lockscreenV2FrequencyCap = -1;
        lockscreenV2GracePeriod = 0;
        lockscreenV2CanClose = true;
        lockscreenV2CanShowWithoutLyrics = true;

        premiumMinShowedAds = -1;
        premiumShowNoFill = false;
        premiumShowAfterAdsClosed = -1;
        premiumShowAfterAdsClosedDuration = 15;
        premiumStoreShowAfterAdsClosed = -1;

        // Creating new objects drops any interstitial state from before this call. Each
        // constructor applies its own resetDefaults.
        interstitialConfig = new INTERSTITIAL_CONFIG();
        interstitialLyricsConfig = new INTERSTITIAL_LYRICS_CONFIG();

        cacheEnabled = false;
        maxRetryAfterNoFill = -1;
        maxRetryBeforeCache = -1;
    }

    /**
     * this() must run first: updateFromJson only overwrites keys present in the JSON, so the
     * defaults fill every gap.
     */
    public MXMServiceAppAds(JSONObject json) {
        this();
        updateFromJson(json);
    }

    /**
     * Merges json into the current values rather than replacing them. Each scalar lookup passes
     * the current value as its fallback, so a missing key keeps that value and two partial updates
     * add up. Placement enabled flags are the exception: they return to false when their key is
     * missing.
     */
    public void updateFromJson(JSONObject json) {

        // A null object or a set sParseLocked leaves the instance unchanged, including clusterName
        // and every placement.
        if (json == null) return;
        if (sParseLocked) return;

        clusterName = JsonUtils.optStringOrDefault(json, AdConfigKeys.clusterName, clusterName);

        enabled = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.enabled, enabled);

        // read the placements
        playerFooterPlacement.readFromJson(json);
        // Each placement reads only keys with its own prefix and writes only its own fields, so
        // the order of these calls does not change the result. Ids and footer values are read only
        // for placements enabled in this JSON.
        spotifyFooterPlacement.readFromJson(json);
        musicIdPlacement.readFromJson(json);
        lyricsPlacement.readFromJson(json);
        scrobblerPlacement.readFromJson(json);
        externalPlacement.readFromJson(json);
        myMusicPlacement.readFromJson(json);
        lockscreenPlacement.readFromJson(json);
        lockscreenV2Placement.readFromJson(json);
        searchPlacement.readFromJson(json);
        interstitialBackPlacement.readFromJson(json);
        interstitialOpenPlacement.readFromJson(json);
        interstitialLyricsPlayerPlacement.readFromJson(json);
        interstitialLyricsLyricsPlacement.readFromJson(json);

        canSkipAdsAfter = JsonUtils.optLongOrDefault(json, AdConfigKeys.canSkipAdsAfter, canSkipAdsAfter);
        gracePeriodBetweenAds = JsonUtils.optLongOrDefault(json, AdConfigKeys.gracePeriodBetweenAds, gracePeriodBetweenAds);
        minShowedLyrics = JsonUtils.optIntOrDefault(json, AdConfigKeys.minShowedLyrics, minShowedLyrics);
        frequencyCap = JsonUtils.optIntOrDefault(json, AdConfigKeys.frequencyCap, frequencyCap);

        // The string is upper-cased before valueOf, so "synced_only" becomes SYNCED_ONLY. A name
        // that matches no constant makes valueOf throw IllegalArgumentException. The catch prints
        // it and sets NONE rather than keeping the earlier value.
        try {
            adsLyricsRestrictions = LyricsSyncMode.valueOf(JsonUtils.optStringOrDefault(json, AdConfigKeys.adsLyricsRestrictions, adsLyricsRestrictions.toString()).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            adsLyricsRestrictions = LyricsSyncMode.NONE;
        }

        footerAdsRefreshTime = JsonUtils.optLongOrDefault(json, AdConfigKeys.footerAdsRefreshTime, footerAdsRefreshTime);
        footerAdsRefreshDelay = JsonUtils.optIntOrDefault(json, AdConfigKeys.footerAdsRefreshDelay, footerAdsRefreshDelay);
        footerAdsCanClose = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.footerAdsCanClose, footerAdsCanClose);

        footerExpandableMinShowedLyrics = JsonUtils.optIntOrDefault(json, AdConfigKeys.footerAdsExpandableMinShowedLyrics, footerExpandableMinShowedLyrics);
        footerExpandableGracePeriod = JsonUtils.optLongOrDefault(json, AdConfigKeys.footerAdsExpandableGracePeriod, footerExpandableGracePeriod);

        // The fallback here is the adsLyricsRestrictions value parsed just above, not this field's
        // own value, so this block must stay after that one. With ads_lyrics_restrictions
        // "not_synced_only" and no footer key, both fields end up NOT_SYNCED_ONLY. Any exception
        // again gives NONE.
        try {
            footerExpandableLyricsRestrictions = LyricsSyncMode.valueOf(JsonUtils.optStringOrDefault(json, AdConfigKeys.footerAdsExpandableLyricsRestrictions, adsLyricsRestrictions.toString()).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            footerExpandableLyricsRestrictions = LyricsSyncMode.NONE;
        }

        // Intro and outro values come from keys starting with footer_ads_expandable_intro_ and
        // footer_ads_expandable_outro_. For example, footerIntroSkippableIn is read from
        // footer_ads_expandable_intro_skippable_in.
        footerIntroMinTime = JsonUtils.optLongOrDefault(json, AdConfigKeys.footerAdsExpandableIntroMinTime, footerIntroMinTime);
        footerIntroMaxDuration = JsonUtils.optLongOrDefault(json, AdConfigKeys.footerAdsExpandableIntroMaxDuration, footerIntroMaxDuration);
        footerIntroMinShowedLyrics = JsonUtils.optIntOrDefault(json, AdConfigKeys.footerAdsExpandableIntroMinShowedLyrics, footerIntroMinShowedLyrics);
        footerIntroGracePeriod = JsonUtils.optLongOrDefault(json, AdConfigKeys.footerAdsExpandableIntroGracePeriod, footerIntroGracePeriod);
        footerIntroSkippableIn = JsonUtils.optIntOrDefault(json, AdConfigKeys.footerAdsExpandableIntroSkippableIn, footerIntroSkippableIn);
        footerIntroAutoFocusBack = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.footerAdsExpandableIntroAutoFocusBack, footerIntroAutoFocusBack);

        footerOutroMinTime = JsonUtils.optLongOrDefault(json, AdConfigKeys.footerAdsExpandableOutroMinTime, footerOutroMinTime);
        footerOutroMaxDuration = JsonUtils.optLongOrDefault(json, AdConfigKeys.footerAdsExpandableOutroMaxDuration, footerOutroMaxDuration);
        footerOutroMinShowedLyrics = JsonUtils.optIntOrDefault(json, AdConfigKeys.footerAdsExpandableOutroMinShowedLyrics, footerOutroMinShowedLyrics);
        footerOutroGracePeriod = JsonUtils.optLongOrDefault(json, AdConfigKeys.footerAdsExpandableOutroGracePeriod, footerOutroGracePeriod);
        footerOutroSkippableIn = JsonUtils.optIntOrDefault(json, AdConfigKeys.footerAdsExpandableOutroSkippableIn, footerOutroSkippableIn);
        footerOutroAutoFocusBack = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.footerAdsExpandableOutroAutoFocusBack, footerOutroAutoFocusBack);

        mymusicRefreshTime = JsonUtils.optLongOrDefault(json, AdConfigKeys.mymusicAdsRefreshTime, mymusicRefreshTime);
        lockscreenRefreshTime = JsonUtils.optLongOrDefault(json, AdConfigKeys.lockscreenAdsRefreshTime, lockscreenRefreshTime);
        lockscreenShowWhenSecure = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.lockscreenAdsShowWhenSecure, lockscreenShowWhenSecure);

        lockscreenV2RefreshTime = JsonUtils.optLongOrDefault(json, AdConfigKeys.lockscreenV2AdsRefreshTime, lockscreenV2RefreshTime);
        lockscreenV2ShowWhenSecure = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.lockscreenV2AdsShowWhenSecure, lockscreenV2ShowWhenSecure);
        lockscreenV2FrequencyCap = JsonUtils.optIntOrDefault(json, AdConfigKeys.lockscreenV2AdsFrequencyCap, lockscreenV2FrequencyCap);
        lockscreenV2GracePeriod = JsonUtils.optIntOrDefault(json, AdConfigKeys.lockscreenV2AdsGracePeriod, lockscreenV2GracePeriod);
        lockscreenV2CanClose = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.lockscreenV2AdsCanClose, lockscreenV2CanClose);
        lockscreenV2CanShowWithoutLyrics = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.lockscreenV2AdsCanShowWithoutLyrics, lockscreenV2CanShowWithoutLyrics);

        directDealEnabled = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.directDealEnabled, directDealEnabled);

        // The premium values use keys that start with get_premium_, and premiumShowNoFill reads
        // get_premium_show_nofill.
        premiumMinShowedAds = JsonUtils.optIntOrDefault(json, AdConfigKeys.getPremiumMinShowedAds, premiumMinShowedAds);
        premiumShowNoFill = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.getPremiumShowNofill, premiumShowNoFill);
        premiumShowAfterAdsClosed = JsonUtils.optIntOrDefault(json, AdConfigKeys.getPremiumShowAfterAdsClosed, premiumShowAfterAdsClosed);
        premiumShowAfterAdsClosedDuration = JsonUtils.optIntOrDefault(json, AdConfigKeys.getPremiumShowAfterAdsClosedDuration, premiumShowAfterAdsClosedDuration);
        premiumStoreShowAfterAdsClosed = JsonUtils.optIntOrDefault(json, AdConfigKeys.getPremiumStoreShowAfterAdsClosed, premiumStoreShowAfterAdsClosed);

        // interstitialConfig skips its reading while sDefaultsLocked is set.
        // interstitialLyricsConfig has no such check and always merges.
        interstitialConfig.readFromJson(json);
        interstitialLyricsConfig.readFromJson(json);

        cacheEnabled = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.cacheEnabled, cacheEnabled);
        maxRetryAfterNoFill = JsonUtils.optIntOrDefault(json, AdConfigKeys.maxRetryAfterNoFill, maxRetryAfterNoFill);
        maxRetryBeforeCache = JsonUtils.optIntOrDefault(json, AdConfigKeys.maxRetryBeforeCache, maxRetryBeforeCache);

        adBodyHack = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.adBodyHack, adBodyHack);

        removeAdsRewardExpirationTime = JsonUtils.optIntOrDefault(json, AdConfigKeys.removeAdsRewardExpirationTime, removeAdsRewardExpirationTime);
    }

    /**
     * Builds a fresh JSON object with the same keys updateFromJson reads, so passing the result to
     * the JSON constructor restores the scalar settings. Placement ids come back only for
     * placements written as enabled, because readFromJson skips them otherwise. adUnitPath is not
     * written, so rebuilt placements keep the adUnitPaths from their field initializers.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();

        try {
            json.put(AdConfigKeys.enabled, enabled);
            json.put(AdConfigKeys.clusterName, clusterName);

            playerFooterPlacement.writeToJson(json);
            spotifyFooterPlacement.writeToJson(json);
            musicIdPlacement.writeToJson(json);
            lyricsPlacement.writeToJson(json);
            scrobblerPlacement.writeToJson(json);
            externalPlacement.writeToJson(json);
            myMusicPlacement.writeToJson(json);
            lockscreenPlacement.writeToJson(json);
            lockscreenV2Placement.writeToJson(json);
            searchPlacement.writeToJson(json);
            interstitialBackPlacement.writeToJson(json);
            interstitialOpenPlacement.writeToJson(json);
            interstitialLyricsPlayerPlacement.writeToJson(json);
            interstitialLyricsLyricsPlacement.writeToJson(json);

            json.put(AdConfigKeys.gracePeriodBetweenAds, gracePeriodBetweenAds);
            json.put(AdConfigKeys.canSkipAdsAfter, canSkipAdsAfter);
            json.put(AdConfigKeys.minShowedLyrics, minShowedLyrics);
            json.put(AdConfigKeys.frequencyCap, frequencyCap);
            // Android's JSONObject.put removes the key when the value is null. UNDEFINED's
            // toString is null, so that mode leaves ads_lyrics_restrictions out of the result.
            json.put(AdConfigKeys.adsLyricsRestrictions, adsLyricsRestrictions.toString());
            json.put(AdConfigKeys.footerAdsRefreshTime, footerAdsRefreshTime);
            json.put(AdConfigKeys.footerAdsRefreshDelay, footerAdsRefreshDelay);
            json.put(AdConfigKeys.footerAdsCanClose, footerAdsCanClose);

            json.put(AdConfigKeys.footerAdsExpandableMinShowedLyrics, footerExpandableMinShowedLyrics);
            json.put(AdConfigKeys.footerAdsExpandableGracePeriod, footerExpandableGracePeriod);
            json.put(AdConfigKeys.footerAdsExpandableLyricsRestrictions, footerExpandableLyricsRestrictions.toString());

            json.put(AdConfigKeys.footerAdsExpandableIntroMinTime, footerIntroMinTime);
            json.put(AdConfigKeys.footerAdsExpandableIntroMaxDuration, footerIntroMaxDuration);
            json.put(AdConfigKeys.footerAdsExpandableIntroMinShowedLyrics, footerIntroMinShowedLyrics);
            json.put(AdConfigKeys.footerAdsExpandableIntroGracePeriod, footerIntroGracePeriod);
            json.put(AdConfigKeys.footerAdsExpandableIntroSkippableIn, footerIntroSkippableIn);
            json.put(AdConfigKeys.footerAdsExpandableIntroAutoFocusBack, footerIntroAutoFocusBack);

            json.put(AdConfigKeys.footerAdsExpandableOutroMinTime, footerOutroMinTime);
            json.put(AdConfigKeys.footerAdsExpandableOutroMaxDuration, footerOutroMaxDuration);
            json.put(AdConfigKeys.footerAdsExpandableOutroMinShowedLyrics, footerOutroMinShowedLyrics);
            json.put(AdConfigKeys.footerAdsExpandableOutroGracePeriod, footerOutroGracePeriod);
            json.put(AdConfigKeys.footerAdsExpandableOutroSkippableIn, footerOutroSkippableIn);
            json.put(AdConfigKeys.footerAdsExpandableOutroAutoFocusBack, footerOutroAutoFocusBack);

            json.put(AdConfigKeys.mymusicAdsRefreshTime, mymusicRefreshTime);
            json.put(AdConfigKeys.lockscreenAdsRefreshTime, lockscreenRefreshTime);
            json.put(AdConfigKeys.lockscreenAdsShowWhenSecure, lockscreenShowWhenSecure);

            json.put(AdConfigKeys.lockscreenV2AdsRefreshTime, lockscreenV2RefreshTime);
            json.put(AdConfigKeys.lockscreenV2AdsShowWhenSecure, lockscreenV2ShowWhenSecure);
            json.put(AdConfigKeys.lockscreenV2AdsFrequencyCap, lockscreenV2FrequencyCap);
            json.put(AdConfigKeys.lockscreenV2AdsGracePeriod, lockscreenV2GracePeriod);
            json.put(AdConfigKeys.lockscreenV2AdsCanClose, lockscreenV2CanClose);
            json.put(AdConfigKeys.lockscreenV2AdsCanShowWithoutLyrics, lockscreenV2CanShowWithoutLyrics);

            json.put(AdConfigKeys.directDealEnabled, directDealEnabled);

            json.put(AdConfigKeys.getPremiumMinShowedAds, premiumMinShowedAds);
            json.put(AdConfigKeys.getPremiumShowNofill, premiumShowNoFill);
            json.put(AdConfigKeys.getPremiumShowAfterAdsClosed, premiumShowAfterAdsClosed);
            json.put(AdConfigKeys.getPremiumShowAfterAdsClosedDuration, premiumShowAfterAdsClosedDuration);
            json.put(AdConfigKeys.getPremiumStoreShowAfterAdsClosed, premiumStoreShowAfterAdsClosed);

            interstitialConfig.writeToJson(json);
            interstitialLyricsConfig.writeToJson(json);

            json.put(AdConfigKeys.cacheEnabled, cacheEnabled);
            json.put(AdConfigKeys.maxRetryAfterNoFill, maxRetryAfterNoFill);
            json.put(AdConfigKeys.maxRetryBeforeCache, maxRetryBeforeCache);

            json.put(AdConfigKeys.adBodyHack, adBodyHack);

            json.put(AdConfigKeys.removeAdsRewardExpirationTime, removeAdsRewardExpirationTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Debug dump with one "-- key value" line per setting, framed by hash lines, with each nested
     * object adding its own lines. Null strings, such as an UNDEFINED restriction or an unset
     * admobPlacementId, print as "null".
     */
    @Override
    public String toString() {
        String res = "\n########### APP ADS CONFIG ############ \n";
        res += "-- " + AdConfigKeys.enabled + " " + enabled + "\n";
        res += "-- " + AdConfigKeys.clusterName + " " + clusterName + "\n";
        res += playerFooterPlacement.toString();
        res += spotifyFooterPlacement.toString();
        res += musicIdPlacement.toString();
        res += lyricsPlacement.toString();
        res += scrobblerPlacement.toString();
        res += externalPlacement.toString();
        res += myMusicPlacement.toString();
        res += lockscreenPlacement.toString();
        res += lockscreenV2Placement.toString();
        res += searchPlacement.toString();
        res += interstitialBackPlacement.toString();
        res += interstitialOpenPlacement.toString();
        res += interstitialLyricsPlayerPlacement.toString();
        res += interstitialLyricsLyricsPlacement.toString();
        res += "-- " + AdConfigKeys.gracePeriodBetweenAds + " " + gracePeriodBetweenAds + "\n";
        res += "-- " + AdConfigKeys.canSkipAdsAfter + " " + canSkipAdsAfter + "\n";
        res += "-- " + AdConfigKeys.minShowedLyrics + " " + minShowedLyrics + "\n";
        res += "-- " + AdConfigKeys.frequencyCap + " " + frequencyCap + "\n";
        res += "-- " + AdConfigKeys.adsLyricsRestrictions + " " + adsLyricsRestrictions.toString() + "\n";
        res += "-- " + AdConfigKeys.footerAdsRefreshTime + " " + footerAdsRefreshTime + "\n";
        res += "-- " + AdConfigKeys.footerAdsRefreshDelay + " " + footerAdsRefreshDelay + "\n";
        res += "-- " + AdConfigKeys.footerAdsCanClose + " " + footerAdsCanClose + "\n";

        res += "-- " + AdConfigKeys.footerAdsExpandableMinShowedLyrics + " " + footerExpandableMinShowedLyrics + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableGracePeriod + " " + footerExpandableGracePeriod + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableLyricsRestrictions + " " + footerExpandableLyricsRestrictions.toString() + "\n";

        res += "-- " + AdConfigKeys.footerAdsExpandableIntroMinTime + " " + footerIntroMinTime + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableIntroMaxDuration + " " + footerIntroMaxDuration + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableIntroMinShowedLyrics + " " + footerIntroMinShowedLyrics + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableIntroGracePeriod + " " + footerIntroGracePeriod + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableIntroSkippableIn + " " + footerIntroSkippableIn + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableIntroAutoFocusBack + " " + footerIntroAutoFocusBack + "\n";

        res += "-- " + AdConfigKeys.footerAdsExpandableOutroMinTime + " " + footerOutroMinTime + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableOutroMaxDuration + " " + footerOutroMaxDuration + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableOutroMinShowedLyrics + " " + footerOutroMinShowedLyrics + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableOutroGracePeriod + " " + footerOutroGracePeriod + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableOutroSkippableIn + " " + footerOutroSkippableIn + "\n";
        res += "-- " + AdConfigKeys.footerAdsExpandableOutroAutoFocusBack + " " + footerOutroAutoFocusBack + "\n";

        res += "-- " + AdConfigKeys.mymusicAdsRefreshTime + " " + mymusicRefreshTime + "\n";
        res += "-- " + AdConfigKeys.lockscreenAdsRefreshTime + " " + lockscreenRefreshTime + "\n";
        res += "-- " + AdConfigKeys.lockscreenAdsShowWhenSecure + " " + lockscreenShowWhenSecure + "\n";

        res += "-- " + AdConfigKeys.lockscreenV2AdsRefreshTime + " " + lockscreenV2RefreshTime + "\n";
        res += "-- " + AdConfigKeys.lockscreenV2AdsShowWhenSecure + " " + lockscreenV2ShowWhenSecure + "\n";
        res += "-- " + AdConfigKeys.lockscreenV2AdsFrequencyCap + " " + lockscreenV2FrequencyCap + "\n";
        res += "-- " + AdConfigKeys.lockscreenV2AdsGracePeriod + " " + lockscreenV2GracePeriod + "\n";
        res += "-- " + AdConfigKeys.lockscreenV2AdsCanClose + " " + lockscreenV2CanClose + "\n";
        res += "-- " + AdConfigKeys.lockscreenV2AdsCanShowWithoutLyrics + " " + lockscreenV2CanShowWithoutLyrics + "\n";

        res += "-- " + AdConfigKeys.directDealEnabled + " " + directDealEnabled + "\n";

        res += "-- " + AdConfigKeys.getPremiumMinShowedAds + " " + premiumMinShowedAds + "\n";
        res += "-- " + AdConfigKeys.getPremiumShowNofill + " " + premiumShowNoFill + "\n";

        res += "-- " + AdConfigKeys.getPremiumShowAfterAdsClosed + " " + premiumShowAfterAdsClosed + "\n";
        res += "-- " + AdConfigKeys.getPremiumShowAfterAdsClosedDuration + " " + premiumShowAfterAdsClosedDuration + "\n";

        res += "-- " + AdConfigKeys.getPremiumStoreShowAfterAdsClosed + " " + premiumStoreShowAfterAdsClosed + "\n";

        // The two interstitial toString results end without a newline, so one is added after each
        // here.
        res += interstitialConfig.toString() + "\n";
        res += interstitialLyricsConfig.toString() + "\n";

        res += "-- " + AdConfigKeys.cacheEnabled + " " + cacheEnabled + "\n";
        res += "-- " + AdConfigKeys.maxRetryAfterNoFill + " " + maxRetryAfterNoFill + "\n";
        res += "-- " + AdConfigKeys.maxRetryBeforeCache + " " + maxRetryBeforeCache + "\n";

        res += "-- " + AdConfigKeys.adBodyHack + " " + adBodyHack + "\n";

        res += "-- " + AdConfigKeys.removeAdsRewardExpirationTime + " " + removeAdsRewardExpirationTime + "\n";

        res += "#########################################\n";
        return res ;
    }

    /**
     * Returning 0 tells Parcel that no file descriptors are written. The nested classes return 0
     * too.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A parcel holds no field names,
     * so moving, adding or dropping a field on only one side shifts every later read and yields
     * wrong values or a failure. Byte-encoded booleans come back true only for 1.
     */
    public void readFromParcel(Parcel in) {
        enabled = in.readByte() == 1;
        clusterName = in.readString();

        // readParcelable reads the class name stored by writeParcelable and calls that class's
        // CREATOR, so each field gets a new object and the default placement from the field
        // initializer is discarded. The class loader argument lets the nested classes be found.
        playerFooterPlacement = in.readParcelable(PLACEMENT_PLAYER.class.getClassLoader());
        spotifyFooterPlacement = in.readParcelable(PLACEMENT_PLAYER.class.getClassLoader());
        musicIdPlacement = in.readParcelable(PLACEMENT_PLAYER.class.getClassLoader());
        lyricsPlacement = in.readParcelable(PLACEMENT_PLAYER.class.getClassLoader());
        scrobblerPlacement = in.readParcelable(PLACEMENT_PLAYER.class.getClassLoader());
        externalPlacement = in.readParcelable(PLACEMENT_PLAYER.class.getClassLoader());

        myMusicPlacement =  in.readParcelable(PLACEMENT.class.getClassLoader());
        lockscreenPlacement =  in.readParcelable(PLACEMENT.class.getClassLoader());
        lockscreenV2Placement =  in.readParcelable(PLACEMENT.class.getClassLoader());
        searchPlacement =  in.readParcelable(PLACEMENT.class.getClassLoader());
        interstitialBackPlacement =  in.readParcelable(PLACEMENT_INTERSTITIAL.class.getClassLoader());
        interstitialOpenPlacement =  in.readParcelable(PLACEMENT_INTERSTITIAL.class.getClassLoader());
        interstitialLyricsPlayerPlacement =  in.readParcelable(PLACEMENT_INTERSTITIAL.class.getClassLoader());
        interstitialLyricsLyricsPlacement =  in.readParcelable(PLACEMENT_INTERSTITIAL.class.getClassLoader());

        gracePeriodBetweenAds = in.readLong();
        canSkipAdsAfter = in.readLong();
        minShowedLyrics = in.readInt();
        frequencyCap = in.readInt();
        // Round-trips through valueOf for the constants whose toString equals their name:
        // NONE, SYNCED_ONLY and NOT_SYNCED_ONLY. The null string of UNDEFINED reads back as UNDEFINED.
        adsLyricsRestrictions = readSyncMode(in);
        footerAdsRefreshTime = in.readLong();
        footerAdsRefreshDelay = in.readInt();
        footerAdsCanClose = in.readByte() == 1;

        footerExpandableMinShowedLyrics = in.readInt();
        footerExpandableGracePeriod = in.readLong();
        footerExpandableLyricsRestrictions = readSyncMode(in);

        footerIntroMinTime = in.readLong();
        footerIntroMaxDuration = in.readLong();
        footerIntroMinShowedLyrics = in.readInt();
        footerIntroGracePeriod = in.readLong();
        footerIntroSkippableIn = in.readInt();
        footerIntroAutoFocusBack = in.readByte() == 1;

        footerOutroMinTime = in.readLong();
        footerOutroMaxDuration = in.readLong();
        footerOutroMinShowedLyrics = in.readInt();
        footerOutroGracePeriod = in.readLong();
        footerOutroSkippableIn = in.readInt();
        footerOutroAutoFocusBack = in.readByte() == 1;

        mymusicRefreshTime = in.readLong();
        lockscreenRefreshTime = in.readLong();
        lockscreenShowWhenSecure = in.readByte() == 1;
        lockscreenV2RefreshTime = in.readLong();

        lockscreenV2ShowWhenSecure = in.readByte() == 1;
        lockscreenV2FrequencyCap = in.readInt();
        lockscreenV2GracePeriod = in.readInt();
        lockscreenV2CanClose = in.readByte() == 1;
        lockscreenV2CanShowWithoutLyrics = in.readByte() == 1;

        directDealEnabled = in.readByte() == 1;

        premiumMinShowedAds = in.readInt();
        // Read as an int to match writeInt in writeToParcel. This field and INTERSTITIAL_CONFIG's
        // booleans are the only booleans not stored as bytes.
        premiumShowNoFill = in.readInt() == 1;
        premiumShowAfterAdsClosed = in.readInt();
        premiumShowAfterAdsClosedDuration = in.readInt();
        premiumStoreShowAfterAdsClosed = in.readInt();

        // In the Parcel constructor these two fields stay null until these lines, since
        // setDefaults never ran.
        interstitialConfig = in.readParcelable(INTERSTITIAL_CONFIG.class.getClassLoader());
        interstitialLyricsConfig = in.readParcelable(INTERSTITIAL_LYRICS_CONFIG.class.getClassLoader());

        cacheEnabled = in.readByte() == 1;
        maxRetryAfterNoFill = in.readInt();
        maxRetryBeforeCache = in.readInt();

        adBodyHack = in.readByte() == 1;

        removeAdsRewardExpirationTime = in.readInt();
    }

    /**
     * A null string gives UNDEFINED. Anything else goes to valueOf unchanged, which throws
     * IllegalArgumentException for a name that is not a constant. The strings written by
     * writeToParcel are constant names or null.
     */
    private static LyricsSyncMode readSyncMode(Parcel in) {
        String mode = in.readString();
        return mode == null ? LyricsSyncMode.UNDEFINED : LyricsSyncMode.valueOf(mode);
    }

    /**
     * Writes every field in the order readFromParcel reads them. Nested objects go through
     * writeParcelable with flags 0, which stores their class name before their own fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(clusterName);

        dest.writeParcelable(playerFooterPlacement, 0);
        dest.writeParcelable(spotifyFooterPlacement, 0);
        dest.writeParcelable(musicIdPlacement, 0);
        dest.writeParcelable(lyricsPlacement, 0);
        dest.writeParcelable(scrobblerPlacement, 0);
        dest.writeParcelable(externalPlacement, 0);
        dest.writeParcelable(myMusicPlacement, 0);
        dest.writeParcelable(lockscreenPlacement, 0);
        dest.writeParcelable(lockscreenV2Placement, 0);
        dest.writeParcelable(searchPlacement, 0);
        dest.writeParcelable(interstitialBackPlacement, 0);
        dest.writeParcelable(interstitialOpenPlacement, 0);
        dest.writeParcelable(interstitialLyricsPlayerPlacement, 0);
        dest.writeParcelable(interstitialLyricsLyricsPlacement, 0);

        dest.writeLong(gracePeriodBetweenAds);
        dest.writeLong(canSkipAdsAfter);
        dest.writeInt(minShowedLyrics);
        dest.writeInt(frequencyCap);
        dest.writeString(adsLyricsRestrictions.toString());
        dest.writeLong(footerAdsRefreshTime);
        dest.writeInt(footerAdsRefreshDelay);
        dest.writeByte((byte) (footerAdsCanClose ? 1 : 0));

        dest.writeInt(footerExpandableMinShowedLyrics);
        dest.writeLong(footerExpandableGracePeriod);
        dest.writeString(footerExpandableLyricsRestrictions.toString());

        dest.writeLong(footerIntroMinTime);
        dest.writeLong(footerIntroMaxDuration);
        dest.writeInt(footerIntroMinShowedLyrics);
        dest.writeLong(footerIntroGracePeriod);
        dest.writeInt(footerIntroSkippableIn);
        dest.writeByte((byte) (footerIntroAutoFocusBack ? 1 : 0));

        dest.writeLong(footerOutroMinTime);
        dest.writeLong(footerOutroMaxDuration);
        dest.writeInt(footerOutroMinShowedLyrics);
        dest.writeLong(footerOutroGracePeriod);
        dest.writeInt(footerOutroSkippableIn);
        dest.writeByte((byte) (footerOutroAutoFocusBack ? 1 : 0));

        dest.writeLong(mymusicRefreshTime);
        dest.writeLong(lockscreenRefreshTime);
        dest.writeByte((byte) (lockscreenShowWhenSecure ? 1 : 0));
        dest.writeLong(lockscreenV2RefreshTime);

        dest.writeByte((byte) (lockscreenV2ShowWhenSecure ? 1 : 0));
        dest.writeInt(lockscreenV2FrequencyCap);
        dest.writeInt(lockscreenV2GracePeriod);
        dest.writeByte((byte) (lockscreenV2CanClose ? 1 : 0));
        dest.writeByte((byte) (lockscreenV2CanShowWithoutLyrics ? 1 : 0));

        dest.writeByte((byte) (directDealEnabled ? 1 : 0));

        dest.writeInt(premiumMinShowedAds);
        dest.writeInt(premiumShowNoFill ? 1 : 0);
        dest.writeInt(premiumShowAfterAdsClosed);
        dest.writeInt(premiumShowAfterAdsClosedDuration);
        dest.writeInt(premiumStoreShowAfterAdsClosed);

        dest.writeParcelable(interstitialConfig, 0);
        dest.writeParcelable(interstitialLyricsConfig, 0);

        dest.writeByte((byte) (cacheEnabled ? 1 : 0));
        dest.writeInt(maxRetryAfterNoFill);
        dest.writeInt(maxRetryBeforeCache);

        dest.writeByte((byte) (adBodyHack ? 1 : 0));

        dest.writeInt(removeAdsRewardExpirationTime);
    }

    public boolean isDirectDealEnabled() {
        return directDealEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public PLACEMENT_PLAYER getPlayerFooterPlacement() {
        return playerFooterPlacement;
    }

    public PLACEMENT_PLAYER getSpotifyFooterPlacement() {
        return spotifyFooterPlacement;
    }

    public PLACEMENT_PLAYER getMusicIdPlacement() {
        return musicIdPlacement;
    }

    public PLACEMENT_PLAYER getLyricsPlacement() {
        return lyricsPlacement;
    }

    public PLACEMENT_PLAYER getScrobblerPlacement() {
        return scrobblerPlacement;
    }

    /**
     * Returns the same object as getPlayerFooterPlacement, so changes made through either
     * reference are shared.
     */
    public PLACEMENT_PLAYER getDefaultFooterPlacement() {
        return playerFooterPlacement;
    }

    public PLACEMENT getMyMusicPlacement() {
        return myMusicPlacement;
    }

    public PLACEMENT getLockscreenPlacement() {
        return lockscreenPlacement;
    }

    /**
     * Needs both the master switch and the placement flag. With enabled true but
     * lockscreen_enabled missing from the last JSON, the result is false.
     */
    public boolean isLockscreenEnabled() {
        return isEnabled() && lockscreenPlacement.enabled;
    }

    public PLACEMENT getLockscreenV2Placement() {
        return lockscreenV2Placement;
    }

    public boolean isLockscreenV2Enabled() {
        return isEnabled() && lockscreenV2Placement.enabled;
    }

    public PLACEMENT getSearchPlacement() {
        return searchPlacement;
    }

    /**
     * The stored value is taken as seconds: 30 gives 30000 ms, and the -1 default gives -1000, so
     * callers see a negative number when no refresh time was configured.
     */
    public long getFooterAdsRefreshTime() {
        return TimeUnit.SECONDS.toMillis(footerAdsRefreshTime);
    }

    /**
     * The int delay is widened to long before conversion, so the default of 0 returns 0 and 5
     * returns 5000.
     */
    public long getFooterAdsRefreshDelay() {
        return TimeUnit.SECONDS.toMillis(footerAdsRefreshDelay);
    }

    public long getLockscreenRefreshTime() {
        return TimeUnit.SECONDS.toMillis(lockscreenRefreshTime);
    }

    public boolean isLockscreenShowWhenSecure() {
        return lockscreenShowWhenSecure;
    }

    public long getLockscreenV2RefreshTime() {
        return TimeUnit.SECONDS.toMillis(lockscreenV2RefreshTime);
    }

    public boolean isLockscreenV2ShowWhenSecure() {
        return lockscreenV2ShowWhenSecure;
    }

    public int getLockscreenV2FrequencyCap() {
        return lockscreenV2FrequencyCap;
    }

    /**
     * The same seconds-to-milliseconds conversion for an int: 0 by default, and 20 gives 20000.
     */
    public long getLockscreenV2GracePeriod() {
        return TimeUnit.SECONDS.toMillis(lockscreenV2GracePeriod);
    }

    public boolean isLockscreenV2CanClose() {
        return lockscreenV2CanClose;
    }

    public boolean isLockscreenV2CanShowWithoutLyrics() {
        return lockscreenV2CanShowWithoutLyrics;
    }

    public int getPremiumMinShowedAds() {
        return premiumMinShowedAds;
    }

    public PLACEMENT_INTERSTITIAL getInterstitialBackPlacement() {
        return interstitialBackPlacement;
    }

    /**
     * Like isLockscreenEnabled, each interstitial check ANDs the master switch with that
     * placement's own flag.
     */
    public boolean isInterstitialBackEnabled() {
        return isEnabled() && interstitialBackPlacement.enabled;
    }

    public PLACEMENT_INTERSTITIAL getInterstitialOpenPlacement() {
        return interstitialOpenPlacement;
    }

    public boolean isInterstitialOpenEnabled() {
        return isEnabled() && interstitialOpenPlacement.enabled;
    }

    public INTERSTITIAL_CONFIG getInterstitialConfig() {
        return interstitialConfig;
    }

    public INTERSTITIAL_LYRICS_CONFIG getInterstitialLyricsConfig() {
        return interstitialLyricsConfig;
    }

    public PLACEMENT_INTERSTITIAL getInterstitialLyricsPlayerPlacement() {
        return interstitialLyricsPlayerPlacement;
    }

    public boolean isInterstitialLyricsPlayerEnabled() {
        return isEnabled() && interstitialLyricsPlayerPlacement.enabled;
    }

    public PLACEMENT_INTERSTITIAL getInterstitialLyricsLyricsPlacement() {
        return interstitialLyricsLyricsPlacement;
    }

    public boolean isInterstitialLyricsLyricsEnabled() {
        return isEnabled() && interstitialLyricsLyricsPlacement.enabled;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public int getMaxRetryAfterNoFill() {
        return maxRetryAfterNoFill;
    }

    public int getMaxRetryBeforeCache() {
        return maxRetryBeforeCache;
    }

    public boolean isAdBodyHack() {
        return adBodyHack;
    }

    /**
     * Lets Android rebuild the object from a parcel by calling the Parcel constructor, which reads
     * every field in writeToParcel's order.
     */
    public static final Parcelable.Creator<MXMServiceAppAds> CREATOR = new Parcelable.Creator<MXMServiceAppAds>() {

        public MXMServiceAppAds createFromParcel(Parcel in) {
            return new MXMServiceAppAds(in);
        }

        public MXMServiceAppAds[] newArray(int size) {
            return new MXMServiceAppAds[size];
        }
    };

    /**
     * One ad slot whose JSON keys all start with placementName. placementName, adUnitPath,
     * enabled, adPlacementId and admobPlacementId all go through the parcel.
     */
    public static class PLACEMENT implements Parcelable {
        /**
         * Package-private so AdConfigKeys can build keys from it. It is also written to the parcel
         * so that a rebuilt placement keeps its prefix.
         */
        String placementName;
        /**
         * Protected so subclasses can test it after super.readFromJson. The outer class also reads
         * it directly in the isXxxEnabled helpers.
         */
        protected boolean enabled;
        public String adUnitPath;
        public String adPlacementId;
        /**
         * resetDefaults leaves this null, so it stays null until an enabled placement reads it
         * from JSON or a parcel supplies it.
         */
        public String admobPlacementId;

        /**
         * Called by CREATOR and by the subclass Parcel constructors. The virtual readFromParcel
         * call runs the subclass override, so a subclass reads its extra fields here too.
         */
        private PLACEMENT(Parcel in) {
            readFromParcel(in);
        }

        /**
         * adUnitPath is set here or read from a parcel, never from JSON.
         */
        private PLACEMENT(String name, String defAdUnitPath) {
            this.placementName = name;
            this.adUnitPath = defAdUnitPath;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Leaves placementName, adUnitPath and admobPlacementId as they are. Only the enabled flag
         * and adPlacementId go back to defaults.
         */
        protected void resetDefaults() {
            enabled = false;
            adPlacementId = "YOUR_APP_ID_YOUR_PLACEMENT_ID";
        }

        /**
         * The enabled flag falls back to false, not to its current value, so every update must
         * repeat it to keep the placement on. With player_enabled true and player_ad_placement_id
         * "x", adPlacementId becomes "x". With player_enabled missing, the flag is false and the
         * ids keep their previous values.
         */
        protected void readFromJson(JSONObject json) {

            if (json == null) return;

            enabled = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.enabledKey(this), false);

            if (enabled) {
                adPlacementId = JsonUtils.optStringOrDefault(json, AdConfigKeys.adPlacementIdKey(this), adPlacementId);
                admobPlacementId = JsonUtils.optStringOrDefault(json, AdConfigKeys.admobPlacementIdKey(this), admobPlacementId);
            }
        }

        /**
         * The ids are written even for a disabled placement. A null admobPlacementId removes its
         * key instead, following JSONObject.put.
         */
        protected void writeToJson(JSONObject json) throws JSONException {
            if (json == null) return;

            json.put(AdConfigKeys.enabledKey(this), enabled);
            json.put(AdConfigKeys.adPlacementIdKey(this), adPlacementId);
            json.put(AdConfigKeys.admobPlacementIdKey(this), admobPlacementId);
        }

        @Override
        public String toString() {
            String res = "";
            res += "-- " + AdConfigKeys.enabledKey(this) + " " + enabled + "\n";
            res += "-- " + AdConfigKeys.adPlacementIdKey(this) + " " + adPlacementId + "\n";
            res += "-- " + AdConfigKeys.admobPlacementIdKey(this) + " " + admobPlacementId + "\n";
            return res;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order must match writeToParcel. The subclass overrides call this first and then read
         * their extra fields.
         */
        public void readFromParcel(Parcel in) {
            placementName = in.readString();
            adUnitPath = in.readString();
            enabled = in.readByte() == 1;
            adPlacementId = in.readString();
            admobPlacementId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(placementName);
            dest.writeString(adUnitPath);
            dest.writeByte((byte) (enabled ? 1 : 0));
            dest.writeString(adPlacementId);
            dest.writeString(admobPlacementId);
        }

        public static final Parcelable.Creator<PLACEMENT> CREATOR = new Parcelable.Creator<PLACEMENT>() {

            public PLACEMENT createFromParcel(Parcel in) {
                return new PLACEMENT(in);
            }

            public PLACEMENT[] newArray(int size) {
                return new PLACEMENT[size];
            }
        };
    }

    /**
     * Adds one id on top of the base placement fields. The outer class keeps four of these.
     */
    public static class PLACEMENT_INTERSTITIAL extends PLACEMENT {

        public String classicInterstitialAdmobPlacementId;

        private PLACEMENT_INTERSTITIAL(Parcel in) {
            super(in);
        }

        private PLACEMENT_INTERSTITIAL(String name, String defAdUnitPath) {
            super(name, defAdUnitPath);
        }

        /**
         * Unlike admobPlacementId, this id is reset, to an empty string.
         */
        @Override
        protected void resetDefaults() {
            super.resetDefaults();
            classicInterstitialAdmobPlacementId = "";
        }

        /**
         * super runs first, so enabled already reflects this JSON. A disabled interstitial then
         * keeps its previous classic id.
         */
        @Override
        protected void readFromJson(JSONObject json) {
            super.readFromJson(json);
            if (json == null) return;
            if (!enabled) return;

            classicInterstitialAdmobPlacementId = JsonUtils.optStringOrDefault(json, AdConfigKeys.classicInterstitialAdmobPlacementIdKey(this), classicInterstitialAdmobPlacementId);
        }

        @Override
        protected void writeToJson(JSONObject json) throws JSONException {
            super.writeToJson(json);
            if (json == null) return;

            json.put(AdConfigKeys.classicInterstitialAdmobPlacementIdKey(this), classicInterstitialAdmobPlacementId);
        }

        @Override
        public String toString() {
            String res = super.toString();
            res += "-- " + AdConfigKeys.classicInterstitialAdmobPlacementIdKey(this) + " " + classicInterstitialAdmobPlacementId + "\n";
            return res;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Base fields come first, then the classic id, mirroring writeToParcel. Swapping the two
         * steps would misread every field after the base ones.
         */
        @Override
        public void readFromParcel(Parcel in) {
            super.readFromParcel(in);
            classicInterstitialAdmobPlacementId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeString(classicInterstitialAdmobPlacementId);
        }


        /**
         * This class has its own CREATOR, so that createFromParcel builds this subclass through
         * its own Parcel constructor, including the extra id.
         */
        public static final Parcelable.Creator<PLACEMENT_INTERSTITIAL> CREATOR = new Parcelable.Creator<PLACEMENT_INTERSTITIAL>() {

            public PLACEMENT_INTERSTITIAL createFromParcel(Parcel in) {
                return new PLACEMENT_INTERSTITIAL(in);
            }

            public PLACEMENT_INTERSTITIAL[] newArray(int size) {
                return new PLACEMENT_INTERSTITIAL[size];
            }
        };
    }

    /**
     * Adds a footer slot with its own enable flag, two ids and an expandable flag.
     */
    public static class PLACEMENT_PLAYER extends PLACEMENT {

        public boolean footerAdsEnabled;
        public boolean footerExpandable;
        public String footerAdsPlacementId;
        public String footerAdmobPlacementId;

        private PLACEMENT_PLAYER(Parcel in) {
            super(in);
        }

        private PLACEMENT_PLAYER(String name, String defAdUnitPath) {
            super(name, defAdUnitPath);
        }

        /**
         * footerAdmobPlacementId is left as it is, like the base admobPlacementId. The other
         * footer fields return to false and the default footer id.
         */
        @Override
        protected void resetDefaults() {
            super.resetDefaults();
            footerAdsEnabled = false;
            footerAdsPlacementId = "YOUR_APP_ID_YOUR_PLACEMENT_ID";
            footerExpandable = false;
        }

        /**
         * The footer values are merged only while the placement is enabled in this JSON, each
         * falling back to its current value. Unlike the base enabled flag, footer_ads_enabled is
         * not reset to false when missing.
         */
        @Override
        protected void readFromJson(JSONObject json) {
            super.readFromJson(json);

            if (json == null) return;
            if (!enabled) return;

            footerAdsEnabled = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.footerAdsEnabledKey(this), footerAdsEnabled);
            footerAdsPlacementId = JsonUtils.optStringOrDefault(json, AdConfigKeys.footerAdsPlacementIdKey(this), footerAdsPlacementId);
            footerAdmobPlacementId = JsonUtils.optStringOrDefault(json, AdConfigKeys.footerAdmobPlacementIdKey(this), footerAdmobPlacementId);
            footerExpandable = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.footerExpandableKey(this), footerExpandable);
        }

        @Override
        protected void writeToJson(JSONObject json) throws JSONException {
            super.writeToJson(json);
            if (json == null) return;

            // Footer fields are written regardless of the placement's enabled state. A null
            // footerAdmobPlacementId leaves its key out.
            json.put(AdConfigKeys.footerAdsEnabledKey(this), footerAdsEnabled);
            json.put(AdConfigKeys.footerAdsPlacementIdKey(this), footerAdsPlacementId);
            json.put(AdConfigKeys.footerAdmobPlacementIdKey(this), footerAdmobPlacementId);
            json.put(AdConfigKeys.footerExpandableKey(this), footerExpandable);
        }

        @Override
        public String toString() {
            String res = super.toString();
            res += "-- " + AdConfigKeys.footerAdsEnabledKey(this) + " " + footerAdsEnabled + "\n";
            res += "-- " + AdConfigKeys.footerAdsPlacementIdKey(this) + " " + footerAdsPlacementId + "\n";
            res += "-- " + AdConfigKeys.footerAdmobPlacementIdKey(this) + " " + footerAdmobPlacementId + "\n";
            res += "-- " + AdConfigKeys.footerExpandableKey(this) + " " + footerExpandable + "\n";
            return res;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads after the base fields in the same order writeToParcel writes them: flag, two ids,
         * then the expandable flag.
         */
        @Override
        public void readFromParcel(Parcel in) {
            super.readFromParcel(in);
            footerAdsEnabled = in.readByte() == 1;
            footerAdsPlacementId = in.readString();
            footerAdmobPlacementId = in.readString();
            footerExpandable = in.readByte() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (footerAdsEnabled ? 1 : 0));
            dest.writeString(footerAdsPlacementId);
            dest.writeString(footerAdmobPlacementId);
            dest.writeByte((byte) (footerExpandable ? 1 : 0));
        }

        /**
         * This class has its own CREATOR, so a parcelled footer placement is rebuilt as this
         * subclass with its footer fields.
         */
        public static final Parcelable.Creator<PLACEMENT_PLAYER> CREATOR = new Parcelable.Creator<PLACEMENT_PLAYER>() {

            public PLACEMENT_PLAYER createFromParcel(Parcel in) {
                return new PLACEMENT_PLAYER(in);
            }

            public PLACEMENT_PLAYER[] newArray(int size) {
                return new PLACEMENT_PLAYER[size];
            }
        };
    }

    /**
     * Interstitial tuning read from top-level interstitial_ keys. The Millis getters treat
     * gracePeriod, skipAfter and minimizedDuration as seconds.
     */
    public static class INTERSTITIAL_CONFIG implements Parcelable {
        boolean nativeEnabled;
        int frequencyCap;
        int gracePeriod;
        int deltaSession;
        int duration;
        int skipAfter;
        boolean autoFocusBack;
        boolean minimizedEnabled;
        int minimizedDuration;

        /**
         * Default construction applies resetDefaults. The Parcel constructor skips it and takes
         * every value from the parcel.
         */
        private INTERSTITIAL_CONFIG() {
            resetDefaults();
        }

        private INTERSTITIAL_CONFIG(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Public, so code outside the outer class can restore these defaults on the object
         * returned by getInterstitialConfig. The defaults are a 10-second grace period, duration
         * 10, skip after 5 seconds and minimized duration -1.
         */
        public void resetDefaults() {
            nativeEnabled = true;
            frequencyCap = -1;
            gracePeriod = 10;
            deltaSession = 1;
            duration = 10;
            skipAfter = 5;
            autoFocusBack = true;
            minimizedEnabled = true;
            minimizedDuration = -1;
        }

        /**
         * There is no null check here: the only call is in updateFromJson, which has already
         * returned on a null object. Every value is skipped while sDefaultsLocked is set.
         */
        private void readFromJson(JSONObject json) {
            if (sDefaultsLocked) return;

            nativeEnabled = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.interstitialNative, nativeEnabled);
            frequencyCap = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialFrequencyCap, frequencyCap);
            gracePeriod = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialGracePeriod, gracePeriod);
            deltaSession = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialDeltaSession, deltaSession);
            duration = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialDuration, duration);
            skipAfter = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialSkipAfter, skipAfter);
            autoFocusBack = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.interstitialAutoFocusBack, autoFocusBack);
            minimizedEnabled = JsonUtils.optBooleanOrDefault(json, AdConfigKeys.interstitialMinimizedEnabled, minimizedEnabled);
            minimizedDuration = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialMinimizedDuration, minimizedDuration);
        }

        /**
         * Writes all nine values unconditionally under their interstitial_ keys.
         */
        private void writeToJson(JSONObject json) throws JSONException {
            json.put(AdConfigKeys.interstitialNative, nativeEnabled);
            json.put(AdConfigKeys.interstitialFrequencyCap, frequencyCap);
            json.put(AdConfigKeys.interstitialGracePeriod, gracePeriod);
            json.put(AdConfigKeys.interstitialDeltaSession, deltaSession);
            json.put(AdConfigKeys.interstitialDuration, duration);
            json.put(AdConfigKeys.interstitialSkipAfter, skipAfter);
            json.put(AdConfigKeys.interstitialAutoFocusBack, autoFocusBack);
            json.put(AdConfigKeys.interstitialMinimizedEnabled, minimizedEnabled);
            json.put(AdConfigKeys.interstitialMinimizedDuration, minimizedDuration);
        }

        /**
         * The last line has no trailing newline; the outer toString adds one.
         */
        @Override
        public String toString() {
            String res = "";
            res += "-- " + AdConfigKeys.interstitialNative + " " + nativeEnabled + "\n";
            res += "-- " + AdConfigKeys.interstitialFrequencyCap + " " + frequencyCap + "\n";
            res += "-- " + AdConfigKeys.interstitialGracePeriod + " " + gracePeriod + "\n";
            res += "-- " + AdConfigKeys.interstitialDeltaSession + " " + deltaSession + "\n";
            res += "-- " + AdConfigKeys.interstitialDuration + " " + duration + "\n";
            res += "-- " + AdConfigKeys.interstitialSkipAfter + " " + skipAfter + "\n";
            res += "-- " + AdConfigKeys.interstitialAutoFocusBack + " " + autoFocusBack + "\n";
            res += "-- " + AdConfigKeys.interstitialMinimizedEnabled + " " + minimizedEnabled + "\n";
            res += "-- " + AdConfigKeys.interstitialMinimizedDuration + " " + minimizedDuration;
            return res;
        }

        public boolean isNativeEnabled() {
            return nativeEnabled;
        }

        public int getFrequencyCap() {
            return frequencyCap;
        }

        /**
         * The 10-second default gives 10000.
         */
        public long getGracePeriodMillis() {
            return TimeUnit.SECONDS.toMillis(gracePeriod);
        }

        public int getDeltaSession() {
            return deltaSession;
        }

        public int getDuration() {
            return duration;
        }

        public int getSkipAfter() {
            return skipAfter;
        }

        /**
         * The default of 5 gives 5000, while getSkipAfter returns the raw 5.
         */
        public long getSkipAfterMillis() {
            return TimeUnit.SECONDS.toMillis(skipAfter);
        }

        public boolean isAutoFocusBack() {
            return autoFocusBack;
        }

        public boolean isMinimizedEnabled() {
            return minimizedEnabled;
        }

        public int getMinimizedDuration() {
            return minimizedDuration;
        }

        /**
         * The -1 default gives -1000.
         */
        public long getMinimizedDurationMillis() {
            return TimeUnit.SECONDS.toMillis(minimizedDuration);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Booleans are stored as ints (1 or 0) here, in the same nine-value order that
         * writeToParcel uses.
         */
        public void readFromParcel(Parcel in) {

            nativeEnabled = in.readInt() == 1;
            frequencyCap = in.readInt();
            gracePeriod = in.readInt();
            deltaSession = in.readInt();
            duration = in.readInt();
            skipAfter = in.readInt();
            autoFocusBack = in.readInt() == 1;
            minimizedEnabled = in.readInt() == 1;
            minimizedDuration = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeInt(nativeEnabled ? 1 : 0);
            dest.writeInt(frequencyCap);
            dest.writeInt(gracePeriod);
            dest.writeInt(deltaSession);
            dest.writeInt(duration);
            dest.writeInt(skipAfter);
            dest.writeInt(autoFocusBack ? 1 : 0);
            dest.writeInt(minimizedEnabled ? 1 : 0);
            dest.writeInt(minimizedDuration);
        }

        public static final Parcelable.Creator<INTERSTITIAL_CONFIG> CREATOR = new Parcelable.Creator<INTERSTITIAL_CONFIG>() {

            public INTERSTITIAL_CONFIG createFromParcel(Parcel in) {
                return new INTERSTITIAL_CONFIG(in);
            }

            public INTERSTITIAL_CONFIG[] newArray(int size) {
                return new INTERSTITIAL_CONFIG[size];
            }

        };
    }

    /**
     * Four int settings read from interstitial_lyrics_ keys. Unlike INTERSTITIAL_CONFIG, reading
     * them is not gated by sDefaultsLocked.
     */
    public static class INTERSTITIAL_LYRICS_CONFIG implements Parcelable {
        int frequencyCap;
        int gracePeriod;
        int duration;
        int minShowedLyrics;

        private INTERSTITIAL_LYRICS_CONFIG() {
            resetDefaults();
        }

        private INTERSTITIAL_LYRICS_CONFIG(Parcel in) {
            readFromParcel(in);
        }


        /**
         * The defaults are frequency cap -1, a grace period of 10 seconds (10000 from
         * getGracePeriodMillis), duration 10, and minShowedLyrics 2.
         */
        public void resetDefaults() {
            frequencyCap = -1;
            gracePeriod = 10;
            duration = 10;
            minShowedLyrics = 2;
        }

        /**
         * Each key falls back to the current value. Like INTERSTITIAL_CONFIG, it relies on
         * updateFromJson having already returned on a null object.
         */
        private void readFromJson(JSONObject json) {
            frequencyCap = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialLyricsFrequencyCap, frequencyCap);
            gracePeriod = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialLyricsGracePeriod, gracePeriod);
            duration = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialLyricsDuration, duration);
            minShowedLyrics = JsonUtils.optIntOrDefault(json, AdConfigKeys.interstitialLyricsMinShowedLyrics, minShowedLyrics);
        }

        private void writeToJson(JSONObject json) throws JSONException {
            json.put(AdConfigKeys.interstitialLyricsFrequencyCap, frequencyCap);
            json.put(AdConfigKeys.interstitialLyricsGracePeriod, gracePeriod);
            json.put(AdConfigKeys.interstitialLyricsDuration, duration);
            json.put(AdConfigKeys.interstitialLyricsMinShowedLyrics, minShowedLyrics);
        }

        @Override
        public String toString() {
            String res = "";
            res += "-- " + AdConfigKeys.interstitialLyricsFrequencyCap + " " + frequencyCap + "\n";
            res += "-- " + AdConfigKeys.interstitialLyricsGracePeriod + " " + gracePeriod + "\n";
            res += "-- " + AdConfigKeys.interstitialLyricsDuration + " " + duration + "\n";
            res += "-- " + AdConfigKeys.interstitialLyricsMinShowedLyrics + " " + minShowedLyrics;
            return res;
        }

        public int getMinShowedLyrics() {
            return minShowedLyrics;
        }

        public long getGracePeriodMillis() {
            return TimeUnit.SECONDS.toMillis(gracePeriod);
        }
        public int getFrequencyCap() {
            return frequencyCap;
        }

        public int getDuration() {
            return duration;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * writeToParcel appears before readFromParcel here, but both use the order frequency cap,
         * grace period, duration, minShowedLyrics.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(frequencyCap);
            dest.writeInt(gracePeriod);
            dest.writeInt(duration);
            dest.writeInt(minShowedLyrics);
        }

        protected void readFromParcel(Parcel in) {
            frequencyCap = in.readInt();
            gracePeriod = in.readInt();
            duration = in.readInt();
            minShowedLyrics = in.readInt();
        }

        public static final Parcelable.Creator<INTERSTITIAL_LYRICS_CONFIG> CREATOR = new Parcelable.Creator<INTERSTITIAL_LYRICS_CONFIG>() {

            public INTERSTITIAL_LYRICS_CONFIG createFromParcel(Parcel in) {
                return new INTERSTITIAL_LYRICS_CONFIG(in);
            }

            public INTERSTITIAL_LYRICS_CONFIG[] newArray(int size) {
                return new INTERSTITIAL_LYRICS_CONFIG[size];
            }
        };
    }

    /**
     * toString returns the stored type string rather than the constant name, and null for
     * UNDEFINED. toJson, toString and writeToParcel all go through it, while updateFromJson and
     * readSyncMode convert back with valueOf, which matches on the name.
     */
    public enum LyricsSyncMode {
        NONE("NONE"),SYNCED_ONLY("SYNCED_ONLY"),
        NOT_SYNCED_ONLY("NOT_SYNCED_ONLY"),UNDEFINED(null);

        private String type;


        LyricsSyncMode(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }
    }

    /**
     * Holds every JSON key as a static String. The key builders below add a fixed suffix to a
     * placement's name, so two placements with the same name would read and write the same keys.
     */
    static class AdConfigKeys {
        static String enabled = "enabled";
        static String clusterName = "cluster_name";
        static String canSkipAdsAfter = "can_skip_ads_after";
        static String minShowedLyrics = "min_showed_lyrics";
        static String gracePeriodBetweenAds = "grace_period_between_ads";
        static String frequencyCap = "frequency_cap";
        static String adsLyricsRestrictions = "ads_lyrics_restrictions";
        static String footerAdsRefreshTime = "footer_ads_refresh_time";
        static String footerAdsRefreshDelay = "footer_ads_refresh_delay";
        static String footerAdsCanClose = "footer_ads_can_close";
        static String footerAdsExpandableMinShowedLyrics = "footer_ads_expandable_min_showed_lyrics";
        static String footerAdsExpandableGracePeriod = "footer_ads_expandable_grace_period";
        static String footerAdsExpandableLyricsRestrictions = "footer_ads_expandable_lyrics_restrictions";
        static String footerAdsExpandableIntroMinTime = "footer_ads_expandable_intro_min_time";
        static String footerAdsExpandableIntroMaxDuration = "footer_ads_expandable_intro_max_duration";
        static String footerAdsExpandableIntroMinShowedLyrics = "footer_ads_expandable_intro_min_showed_lyrics";
        static String footerAdsExpandableIntroGracePeriod = "footer_ads_expandable_intro_grace_period";
        static String footerAdsExpandableIntroSkippableIn = "footer_ads_expandable_intro_skippable_in";
        static String footerAdsExpandableIntroAutoFocusBack = "footer_ads_expandable_intro_auto_focus_back";
        static String footerAdsExpandableOutroMinTime = "footer_ads_expandable_outro_min_time";
        static String footerAdsExpandableOutroMaxDuration = "footer_ads_expandable_outro_max_duration";
        static String footerAdsExpandableOutroMinShowedLyrics = "footer_ads_expandable_outro_min_showed_lyrics";
        static String footerAdsExpandableOutroGracePeriod = "footer_ads_expandable_outro_grace_period";
        static String footerAdsExpandableOutroSkippableIn = "footer_ads_expandable_outro_skippable_in";
        static String footerAdsExpandableOutroAutoFocusBack = "footer_ads_expandable_outro_auto_focus_back";
        static String mymusicAdsRefreshTime = "mymusic_ads_refresh_time";
        static String lockscreenAdsRefreshTime = "lockscreen_ads_refresh_time";
        static String lockscreenAdsShowWhenSecure = "lockscreen_ads_show_when_secure";

        static String lockscreenV2AdsRefreshTime = "lockscreen_v2_ads_refresh_time";
        static String lockscreenV2AdsShowWhenSecure = "lockscreen_v2_ads_show_when_secure";
        static String lockscreenV2AdsFrequencyCap = "lockscreen_v2_ads_frequency_cap";
        static String lockscreenV2AdsGracePeriod = "lockscreen_v2_ads_grace_period";
        static String lockscreenV2AdsCanClose = "lockscreen_v2_ads_can_close";
        static String lockscreenV2AdsCanShowWithoutLyrics = "lockscreen_v2_ads_can_show_without_lyrics";

        static String directDealEnabled = "direct_deal_enabled";

        static String getPremiumMinShowedAds = "get_premium_min_showed_ads";
        static String getPremiumShowNofill = "get_premium_show_nofill";
        static String getPremiumShowAfterAdsClosed = "get_premium_show_after_ads_closed";
        static String getPremiumShowAfterAdsClosedDuration = "get_premium_show_after_ads_closed_duration";
        static String getPremiumStoreShowAfterAdsClosed = "get_premium_store_show_after_ads_closed";

        static String interstitialNative = "interstitial_native";
        static String interstitialFrequencyCap = "interstitial_frequency_cap";
        static String interstitialGracePeriod = "interstitial_grace_period";
        static String interstitialDeltaSession = "interstitial_delta_session";
        static String interstitialDuration = "interstitial_duration";
        static String interstitialSkipAfter = "interstitial_skip_after";
        static String interstitialAutoFocusBack = "interstitial_auto_focus_back";
        static String interstitialMinimizedEnabled = "interstitial_minimized_enabled";
        static String interstitialMinimizedDuration = "interstitial_minimized_duration";

        static String interstitialLyricsFrequencyCap = "interstitial_lyrics_frequency_cap";
        static String interstitialLyricsGracePeriod = "interstitial_lyrics_grace_period";
        static String interstitialLyricsDuration = "interstitial_lyrics_duration";
        static String interstitialLyricsMinShowedLyrics = "interstitial_lyrics_min_showed_lyrics";

        static String cacheEnabled = "cache_enabled";
        static String maxRetryAfterNoFill = "max_retry_after_no_fill";
        static String maxRetryBeforeCache = "max_retry_before_cache";

        static String adBodyHack = "ad_body_hack";

        static String removeAdsRewardExpirationTime = "remove_ads_reward_expiration_time";

        /**
         * For placementName "lockscreen_v2", this gives "lockscreen_v2_enabled".
         */
        static String enabledKey(PLACEMENT config) {
            return config.placementName + "_enabled";
        }

        static String adPlacementIdKey(PLACEMENT config) {
            return config.placementName + "_ad_placement_id";
        }

        static String admobPlacementIdKey(PLACEMENT config) {
            return config.placementName + "_admob_placement_id";
        }


        /**
         * For "interstitial_back", this gives
         * "interstitial_back_classic_interstitial_admob_placement_id".
         */
        static String classicInterstitialAdmobPlacementIdKey(PLACEMENT_INTERSTITIAL config) {
            return config.placementName + "_classic_interstitial_admob_placement_id";
        }

        static String footerAdsEnabledKey(PLACEMENT_PLAYER config) {
            return config.placementName + "_footer_ads_enabled";
        }

        /**
         * The suffix is "_footer_ads_expandable", so the footerExpandable field of the "player"
         * placement uses player_footer_ads_expandable.
         */
        static String footerExpandableKey(PLACEMENT_PLAYER config) {
            return config.placementName + "_footer_ads_expandable";
        }

        static String footerAdsPlacementIdKey(PLACEMENT_PLAYER config) {
            return config.placementName + "_footer_ads_placement_id";
        }

        static String footerAdmobPlacementIdKey(PLACEMENT_PLAYER config) {
            return config.placementName + "_footer_admob_placement_id";
        }


    }
}
