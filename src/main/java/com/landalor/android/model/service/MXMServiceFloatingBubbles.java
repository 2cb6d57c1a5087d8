/*
 * Holds the settings for the floating bubble and its ads, such as placements, priorities, grace
 * periods, intro, outro and footer timings, lyrics and click limits, and retry limits. The
 * no-argument constructor fills the defaults first. loadFromJson then lays a JSON config over
 * them, and each key it does not find keeps the value the field already has. toJson writes the
 * same keys back, and toString prints them for logs. The Parcelable methods copy every field in
 * one fixed order, so readFromParcel and writeToParcel must change together. Most getters return
 * the stored values, and a few turn stored seconds into milliseconds or test values against -1 or
 * 0.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service floating bubbles Feature Config
 */
public class MXMServiceFloatingBubbles implements Parcelable {

    /**
     * Set to 'true' to avoid overwriting defaults
     */
    private static boolean jsonParseDisabled = false;

    /**
     * Supported Lyrics Restriction Type
     */
    public enum LyricsRestriction {
        /**
         * Each constant stores the exact text that toString returns, and loadFromJson and
         * readFromParcel turn that text back into the constant through valueOf. UNDEFINED stores
         * null.
         */
        NONE("NONE"), SYNCED_ONLY("SYNCED_ONLY"), NOT_SYNCED_ONLY("NOT_SYNCED_ONLY"), UNDEFINED(null);

        /**
         * Upper-case text that matches the constant's name, or null for UNDEFINED.
         */
        private String type;

        LyricsRestriction(String type) {
            this.type = type;
        }

        /**
         * Returns the stored text instead of the enum name. toJson, writeToParcel and toString use
         * it, and loadFromJson uses it as the fallback when the key is missing.
         */
        @Override
        public String toString() {
            return type;
        }
    }

    /**
     * Supported ClickableArea restrictions
     */
    public enum ClickableArea {
        /**
         * Limits which part of a bubble ad reacts to clicks. The text of each constant matches its
         * name, so valueOf on an upper-cased config string finds it. UNDEFINED holds null.
         */
        CTA_ONLY("CTA_ONLY"), CTA_DESCRIPTION("CTA_DESCRIPTION"), CTA_HIGHLIGHT("CTA_HIGHLIGHT"), CTA_OVERLAY(
        "CTA_OVERLAY"), ALL("ALL"), UNDEFINED(null);

        /**
         * Text written to JSON and to the parcel, which valueOf reads back.
         */
        private String type;

        ClickableArea(String type) {
            this.type = type;
        }

        /**
         * Returns the stored text, so UNDEFINED gives null.
         */
        @Override
        public String toString() {
            return type;
        }
    }

    /**
     * ############################################### Floating Ads fields
     * ##########################
     */
    private int bubblePriorityGetPremium;
    private String fbAdPlacementId;
    private String admobAdPlacementId;
    private String clusterName;
    /**
     * Kept in the unit the config gives. getGracePeriodBetweenAds multiplies it by 1000, and
     * loadFromJson uses it as the fallback for the intro grace period.
     */
    private long gracePeriodBetweenAds;
    private long gracePeriodBetweenBubbles;
    private int bubblePriorityFbLike;
    private int bubblePrioritySpotifyLogin;
    private int bubblePriorityRating;
    private int bubblePriorityLove;
    private int bubblePriorityInvites;
    private int bubblePriorityAds;
    /**
     * Raw config value. getCanSkipAdsAfterMillis multiplies it by 1000, and getCanSkipAdsAfter
     * returns it unchanged.
     */
    private long canSkipAdsAfter;
    /**
     * Also the fallback for introAdsMinScrobbledSongs each time loadFromJson runs.
     */
    private int minScrobbledSongsAds;
    private float clickedAdsScaleFactor;
    private boolean bubbleAdsAutoFocus;
    private float displayAdsAtSongPosition;
    private ClickableArea clickableArea;
    /**
     * Defaults to -1. The value is stored and returned as it is, and no code here reads it.
     */
    private int frequencyCap;
    private int dailyAdsFreeScrobbledSongs;
    /**
     * A config load only adds entries to this list and never removes them, so repeated loads build
     * a union without duplicates.
     */
    private ArrayList<String> packageBlacklist;
    private boolean footerAdsEnabled;
    private String footerAdsFbPlacementId;
    private String footerAdsAdmobPlacementId;
    private int introAdsMinScrobbledSongs;
    /**
     * Stored in seconds no matter which of the two config keys supplied it.
     * getIntroAdsGracePeriodMillis multiplies it by 1000.
     */
    private long introAdsGracePeriodSec;
    private long footerAdsRefreshTime;
    private long footerAdsRefreshDelay;
    private long introAdsMinTime;
    private long introAdsMaxDuration;
    private boolean introAdsAutoFocusBack;
    private int introAdsSkippableIn;
    private boolean footerAdsExpandable;
    private int footerAdsExpandableMinScrobbled;
    private long footerAdsExpandableGracePeriod;
    /**
     * When its own key is missing, it takes the general adsLyricsRestrictions value from the same
     * load, not its own earlier value.
     */
    private LyricsRestriction footerAdsExpandableLyricsRestrictions;
    private long footerAdsExpandableOutroMinTime;
    private long footerAdsExpandableOutroMaxDuration;
    private int footerAdsExpandableOutroMinScrobbled;
    private long footerAdsExpandableOutroGracePeriod;
    private int footerAdsExpandableOutroSkippableIn;
    private boolean footerAdsExpandableOutroAutoFocusBack;
    private long footerAdsExpandableIntroMinTime;
    private long footerAdsExpandableIntroMaxDuration;
    private int footerAdsExpandableIntroMinScrobbled;
    private long footerAdsExpandableIntroGracePeriod;
    private int footerAdsExpandableIntroSkippableIn;
    private boolean footerAdsExpandableIntroAutoFocusBack;
    private LyricsRestriction adsLyricsRestrictions;
    /**
     * Whether the direct deal stack is enabled
     */
    private boolean directDealEnabled;

    /**
     * Config to show "get premium" ad after closed ADS placements X times
     */
    private int getPremiumShowAfterAdsClosed;
    /**
     * Auto-focus flag for the get-premium ad. It pairs with getPremiumShowAfterAdsClosed and is
     * stored as a byte in the parcel.
     */
    private boolean getPremiumAutoFocusAfterAdsClosed;

    /**
     * Config for Footer "Get Premium" ad Bubble Ads stack
     */
    private int footerAdsGetPremiumMinShowedAds;
    /**
     * Written to the parcel as an int, not as a byte like the other booleans, so reading it back
     * must use readInt.
     */
    private boolean footerAdsGetPremiumShowNofill;
    private int footerAdsGetPremiumShowAfterAdsClosed;
    /**
     * Seconds. It defaults to 15, and getPremiumShowDurationMillis turns it into milliseconds or
     * -1.
     */
    private int footerAdsGetPremiumShowDuration;

    /**
     * Fields to configure Ads Caching and retry strategy
     */
    private boolean cacheEnabled;
    /**
     * Defaults to -1. The value is passed through to callers as it is.
     */
    private int maxRetryAfterNoFill;
    private int maxRetryBeforeCache;
    /**
     * Master switch. initDefaults does not set it, so it starts false. loadFromJson stops right
     * after reading it unless it is true.
     */
    private boolean bubblesEnabled;
    /**
     * The field initializer runs before any constructor body, so the Parcel constructor also
     * starts from true before it reads the parcel value.
     */
    private boolean adBodyHack = true;

    /**
     * Default constructor
     */
    public MXMServiceFloatingBubbles() {
        // A few fields are not assigned in initDefaults and keep Java defaults: bubblesEnabled,
        // directDealEnabled and the Admob placement ids. That means false and null.
        initDefaults();
    }

    /**
     * From Parcel Constructor
     *
     * @param in
     */
    public MXMServiceFloatingBubbles(Parcel in) {
        // Skips initDefaults. Every field comes straight from the parcel, which must have been
        // written by writeToParcel in the same field order.
        readFromParcel(in);
    }

    /**
     * Later lines copy fields set earlier: the ads grace period from the bubbles grace period, the
     * footer placement from the main placement, and the intro minimum and grace from the general
     * values. Each copy must stay below the line that sets its source.
     */
    private void initDefaults() {

        // default FB placementId
        fbAdPlacementId = "YOUR_FB_PLACEMENT_ID";
        clusterName = "OfflineDefault";
        gracePeriodBetweenBubbles = 0;
        // Copies the value set on the line above, so the ads grace period and the bubbles grace
        // period start equal, at 0.
        gracePeriodBetweenAds = gracePeriodBetweenBubbles;
        bubblePrioritySpotifyLogin = 0;
        bubblePriorityFbLike = 0;
        bubblePriorityRating = 0;
        bubblePriorityLove = 0;
        bubblePriorityInvites = 0;
        bubblePriorityGetPremium = 0;
        bubblePriorityAds = 1;
        canSkipAdsAfter = 0;
        minScrobbledSongsAds = 0;
        clickedAdsScaleFactor = 1.0f;
        bubbleAdsAutoFocus = false;
        displayAdsAtSongPosition = 0.0f;
        clickableArea = ClickableArea.ALL;
        // -1 is the default here. No code in this class reads this value.
        frequencyCap = -1;
        dailyAdsFreeScrobbledSongs = 0;
        footerAdsEnabled = false;
        // The footer starts with the same Facebook placement as the bubble. The footer Admob id
        // stays null.
        footerAdsFbPlacementId = fbAdPlacementId; // by default fb only
        adsLyricsRestrictions = LyricsRestriction.NONE;
        introAdsMinTime = -1;
        introAdsMaxDuration = -1;
        introAdsAutoFocusBack = false;
        introAdsSkippableIn = -1;
        // Copies the general minimum of scrobbled songs, which is 0 at this point.
        introAdsMinScrobbledSongs = minScrobbledSongsAds;
        // Copies gracePeriodBetweenAds, which is 0 here. The value is read as seconds by
        // getIntroAdsGracePeriodMillis.
        introAdsGracePeriodSec = gracePeriodBetweenAds;
        footerAdsRefreshTime = -1;
        footerAdsRefreshDelay = -1;
        footerAdsExpandable = false;
        footerAdsExpandableLyricsRestrictions = LyricsRestriction.NONE;
        footerAdsExpandableMinScrobbled = 0;
        footerAdsExpandableGracePeriod = 0;
        footerAdsExpandableIntroMinTime = -1;
        footerAdsExpandableIntroMaxDuration = -1;
        footerAdsExpandableIntroMinScrobbled = 0;
        footerAdsExpandableIntroGracePeriod = 0;
        footerAdsExpandableIntroSkippableIn = -1;
        footerAdsExpandableIntroAutoFocusBack = false;
        footerAdsExpandableOutroMinTime = -1;
        footerAdsExpandableOutroMaxDuration = -1;
        footerAdsExpandableOutroMinScrobbled = 0;
        footerAdsExpandableOutroGracePeriod = 0;
        footerAdsExpandableOutroSkippableIn = -1;
        footerAdsExpandableOutroAutoFocusBack = false;
        // Starts empty so loadFromJson can add entries to it without a null check in the normal
        // path.
        packageBlacklist = new ArrayList<String>();
        getPremiumShowAfterAdsClosed = -1;
        getPremiumAutoFocusAfterAdsClosed = false;
        footerAdsGetPremiumMinShowedAds = -1;
        footerAdsGetPremiumShowNofill = false;
        footerAdsGetPremiumShowAfterAdsClosed = -1;
        // 15 seconds. getPremiumShowDurationMillis turns it into 15000.
        footerAdsGetPremiumShowDuration = 15;
        cacheEnabled = false;
        maxRetryAfterNoFill = -1;
        maxRetryBeforeCache = -1;
    }

    /**
     * Constructor
     *
     * @param json the json object configuration
     */
    public MXMServiceFloatingBubbles(JSONObject json) {
        // Defaults must be in place before the JSON is applied, because every missing key falls
        // back to the field's current value.
        this();
        loadFromJson(json);
    }

    /**
     * Lays the config over the current values. Almost every read passes the field itself as the
     * fallback, so it can also apply a partial update to an object that is already filled.
     */
    public void loadFromJson(JSONObject json) {

        // A null config, or a set jsonParseDisabled, leaves every field as it is.
        if (json == null || jsonParseDisabled) {
            return;
        }

        /**
         * GLOBAL FEATURE :: Enable/disable feature
         */
        bubblesEnabled = JsonUtils.optBooleanOrDefault(json, "enabled", bubblesEnabled);
        // When "enabled" is false, none of the other keys are read, so those fields keep their
        // defaults or the values from an earlier load. On a first load without an "enabled" key,
        // the field is still false, so the method stops here.
        if (!bubblesEnabled) {
            return;
        }

        clusterName = JsonUtils.optStringOrDefault(json, "cluster_name", clusterName);
        fbAdPlacementId = JsonUtils.optStringOrDefault(json, "fb_ad_placement_id", fbAdPlacementId);
        admobAdPlacementId = JsonUtils.optStringOrDefault(json, "admob_ad_placement_id", admobAdPlacementId);
        gracePeriodBetweenBubbles = JsonUtils.optLongOrDefault(json, "grace_period_between_bubbles", gracePeriodBetweenBubbles);
        gracePeriodBetweenAds = JsonUtils.optLongOrDefault(json, "grace_period_between_ads", gracePeriodBetweenAds);
        bubblePrioritySpotifyLogin = JsonUtils.optIntOrDefault(json, "bubble_priority_spotify_login", bubblePrioritySpotifyLogin);
        bubblePriorityFbLike = JsonUtils.optIntOrDefault(json, "bubble_priority_fb_like", bubblePriorityFbLike);
        bubblePriorityRating = JsonUtils.optIntOrDefault(json, "bubble_priority_rating", bubblePriorityRating);
        bubblePriorityLove = JsonUtils.optIntOrDefault(json, "bubble_priority_love", bubblePriorityLove);
        bubblePriorityInvites = JsonUtils.optIntOrDefault(json, "bubble_priority_invites", bubblePriorityInvites);
        bubblePriorityGetPremium = JsonUtils.optIntOrDefault(json, "bubble_priority_get_premium", bubblePriorityGetPremium);
        bubblePriorityAds = JsonUtils.optIntOrDefault(json, "bubble_priority_ads", bubblePriorityAds);
        canSkipAdsAfter = JsonUtils.optLongOrDefault(json, "can_skip_ads_after", canSkipAdsAfter);
        minScrobbledSongsAds = JsonUtils.optIntOrDefault(json, "min_scrobbled_songs_ads", minScrobbledSongsAds);
        // The config number is read as a double and narrowed to float to match the field.
        clickedAdsScaleFactor = (float) JsonUtils.optDoubleOrDefault(json, "clicked_ads_scale_factor", clickedAdsScaleFactor);
        bubbleAdsAutoFocus = JsonUtils.optBooleanOrDefault(json, "bubble_ads_auto_focus", bubbleAdsAutoFocus);
        // Narrowed to float in the same way as the scale factor. The value is stored as it is,
        // without a range check.
        displayAdsAtSongPosition = (float) JsonUtils.optDoubleOrDefault(json, "display_ads_at_song_position", displayAdsAtSongPosition);
        frequencyCap = JsonUtils.optIntOrDefault(json, "frequency_cap", frequencyCap);
        dailyAdsFreeScrobbledSongs = JsonUtils.optIntOrDefault(json, "daily_adsfree_scrobbled_songs", dailyAdsFreeScrobbledSongs);
        footerAdsEnabled = JsonUtils.optBooleanOrDefault(json, "footer_ads_enabled", footerAdsEnabled);
        footerAdsFbPlacementId = JsonUtils.optStringOrDefault(json, "footer_ads_fb_placement_id", footerAdsFbPlacementId);
        footerAdsAdmobPlacementId = JsonUtils.optStringOrDefault(json, "footer_ads_admob_placement_id", footerAdsAdmobPlacementId);
        introAdsMinTime = JsonUtils.optLongOrDefault(json, "intro_ads_min_time", introAdsMinTime);
        introAdsMaxDuration = JsonUtils.optLongOrDefault(json, "intro_ads_max_duration", introAdsMaxDuration);
        introAdsAutoFocusBack = JsonUtils.optBooleanOrDefault(json, "intro_ads_auto_focus_back", introAdsAutoFocusBack);
        introAdsSkippableIn = JsonUtils.optIntOrDefault(json, "intro_ads_skippable_in", introAdsSkippableIn);
        // The fallback is minScrobbledSongsAds, which was just loaded above, not this field's own
        // current value. So when the key is missing, each load resets it to the general minimum:
        // min_scrobbled_songs_ads 5 with no intro key gives 5. This line must stay after that
        // read.
        introAdsMinScrobbledSongs = JsonUtils.optIntOrDefault(json, "intro_ads_min_scrobbled_songs", minScrobbledSongsAds);
        // this config parameter has changed from intro_ads_grace_period (ms) to
        // intro_ads_grace_period_sec (seconds)
        if (JsonUtils.hasKey(json, "intro_ads_grace_period_sec")) {
            // The seconds key wins when it is present. Its fallback is the ads grace period, which
            // was already loaded above.
            introAdsGracePeriodSec = JsonUtils.optLongOrDefault(json, "intro_ads_grace_period_sec", gracePeriodBetweenAds);
        } else {
            // The older millisecond key is divided by 1000 with integer division: 45000 gives 45,
            // and 1500 gives 1. The fallback is multiplied by 1000 first, so with neither key
            // present, a grace period of 30 becomes 30000, then 30 again.
            introAdsGracePeriodSec = JsonUtils.optLongOrDefault(json, "intro_ads_grace_period", gracePeriodBetweenAds * 1000) / 1000;
        }
        footerAdsRefreshTime = JsonUtils.optLongOrDefault(json, "footer_ads_refresh_time", footerAdsRefreshTime);
        footerAdsRefreshDelay = JsonUtils.optLongOrDefault(json, "footer_ads_refresh_delay", footerAdsRefreshDelay);

        // The expandable footer settings below all keep their current values when their keys are
        // missing. None of them depends on another field.
        footerAdsExpandable = JsonUtils.optBooleanOrDefault(json, "footer_ads_expandable", footerAdsExpandable);
        footerAdsExpandableMinScrobbled = JsonUtils.optIntOrDefault(json, "footer_ads_expandable_min_scrobbled",
                footerAdsExpandableMinScrobbled);
        // Stored as given. getFooterAdsExpandableGracePeriodMillis multiplies it by 1000.
        footerAdsExpandableGracePeriod = JsonUtils.optLongOrDefault(json, "footer_ads_expandable_grace_period",
                footerAdsExpandableGracePeriod);

        // -1 by default. hasFooterAdsExpandableIntroMinTime treats any value above -1 as set.
        footerAdsExpandableIntroMinTime = JsonUtils.optLongOrDefault(json, "footer_ads_expandable_intro_min_time",
                footerAdsExpandableIntroMinTime);
        footerAdsExpandableIntroMaxDuration = JsonUtils.optLongOrDefault(json, "footer_ads_expandable_intro_max_duration",
                footerAdsExpandableIntroMaxDuration);
        footerAdsExpandableIntroMinScrobbled = JsonUtils.optIntOrDefault(json, "footer_ads_expandable_intro_min_scrobbled",
                footerAdsExpandableIntroMinScrobbled);
        footerAdsExpandableIntroGracePeriod = JsonUtils.optLongOrDefault(json, "footer_ads_expandable_intro_grace_period",
                footerAdsExpandableIntroGracePeriod);
        footerAdsExpandableIntroSkippableIn = JsonUtils.optIntOrDefault(json, "footer_ads_expandable_intro_skippable_in",
                footerAdsExpandableIntroSkippableIn);
        footerAdsExpandableIntroAutoFocusBack = JsonUtils.optBooleanOrDefault(json,
                "footer_ads_expandable_intro_auto_focus_back", footerAdsExpandableIntroAutoFocusBack);
        // The outro block mirrors the intro block key for key. Its -1 default for minimum time is
        // likewise treated as unset by hasFooterAdsExpandableOutroMinTime.
        footerAdsExpandableOutroMinTime = JsonUtils.optLongOrDefault(json, "footer_ads_expandable_outro_min_time",
                footerAdsExpandableOutroMinTime);
        footerAdsExpandableOutroMaxDuration = JsonUtils.optLongOrDefault(json, "footer_ads_expandable_outro_max_duration",
                footerAdsExpandableOutroMaxDuration);
        footerAdsExpandableOutroMinScrobbled = JsonUtils.optIntOrDefault(json, "footer_ads_expandable_outro_min_scrobbled",
                footerAdsExpandableOutroMinScrobbled);
        footerAdsExpandableOutroGracePeriod = JsonUtils.optLongOrDefault(json, "footer_ads_expandable_outro_grace_period",
                footerAdsExpandableOutroGracePeriod);
        footerAdsExpandableOutroSkippableIn = JsonUtils.optIntOrDefault(json, "footer_ads_expandable_outro_skippable_in",
                footerAdsExpandableOutroSkippableIn);
        footerAdsExpandableOutroAutoFocusBack = JsonUtils.optBooleanOrDefault(json,
                "footer_ads_expandable_outro_auto_focus_back", footerAdsExpandableOutroAutoFocusBack);

        /**
         * Direct deal config
         */
        directDealEnabled = JsonUtils.optBooleanOrDefault(json, "direct_deal_enabled", directDealEnabled);

        /**
         * get premium ads stack config
         */
        getPremiumShowAfterAdsClosed = JsonUtils.optIntOrDefault(json, "get_premium_show_after_ads_closed", getPremiumShowAfterAdsClosed);
        // Reads the auto-focus flag that goes with the get-premium count loaded on the line above.
        getPremiumAutoFocusAfterAdsClosed = JsonUtils.optBooleanOrDefault(json, "get_premium_auto_focus_after_ads_closed",
                getPremiumAutoFocusAfterAdsClosed);
        footerAdsGetPremiumMinShowedAds = JsonUtils.optIntOrDefault(json, "footer_ads_get_premium_min_showed_ads",
                footerAdsGetPremiumMinShowedAds);
        footerAdsGetPremiumShowNofill = JsonUtils.optBooleanOrDefault(json, "footer_ads_get_premium_show_nofill",
                footerAdsGetPremiumShowNofill);
        footerAdsGetPremiumShowAfterAdsClosed = JsonUtils.optIntOrDefault(json, "footer_ads_get_premium_show_after_ads_closed",
                footerAdsGetPremiumShowAfterAdsClosed);
        // The key ends in "_duration" but fills footerAdsGetPremiumShowDuration, which is stored
        // in seconds.
        footerAdsGetPremiumShowDuration = JsonUtils.optIntOrDefault(json, "footer_ads_get_premium_show_after_ads_closed_duration",
                footerAdsGetPremiumShowDuration);

        /**
         * package blacklist for which we don't show any ads placement
         */
        try {
            // The list could be null here if a parcel carried a null list. Creating a new one lets
            // the merge below run either way.
            if (packageBlacklist == null) {
                packageBlacklist = new ArrayList<>();
            }
            // Returns null when the key is missing, and then the list is left as it is.
            JSONArray jArray = JsonUtils.optJSONArray(json, "package_blacklist");
            if (jArray != null) {
                // Merges entries in order and skips strings already present. Entries from earlier
                // loads are never removed.
                for (int i = 0; i < jArray.length(); i++) {
                    String s = jArray.getString(i);
                    if (!packageBlacklist.contains(s)) {
                        packageBlacklist.add(s);
                    }
                }
            }

        } catch (Exception ex) {
            // A bad entry stops the merge, but entries added before it stay. The keys after this
            // block still load.
            ex.printStackTrace();
        }

        try {
            // Upper-casing lets "cta_only" in the config match CTA_ONLY. The current value's text
            // is the fallback when the key is missing.
            clickableArea = ClickableArea.valueOf(JsonUtils.optStringOrDefault(json, "clickable_area",
                    clickableArea.toString()).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as text that matches no constant, resets the area to ALL instead
            // of keeping the earlier value.
            clickableArea = ClickableArea.ALL;
        }

        try {
            // Parsed the same way as the clickable area: upper-cased text, with the current value
            // as the fallback.
            adsLyricsRestrictions = LyricsRestriction.valueOf(JsonUtils.optStringOrDefault(json, "ads_lyrics_restrictions",
                    adsLyricsRestrictions.toString()).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            // A failed parse resets this to NONE, which means no lyrics restriction.
            adsLyricsRestrictions = LyricsRestriction.NONE;
        }

        try {
            // The fallback is adsLyricsRestrictions from this same load. For example,
            // ads_lyrics_restrictions "synced_only" with no expandable key gives SYNCED_ONLY. This
            // block must stay after the one above.
            footerAdsExpandableLyricsRestrictions = LyricsRestriction.valueOf(JsonUtils.optStringOrDefault(json,
                    "footer_ads_expandable_lyrics_restrictions",
                    adsLyricsRestrictions.toString()).toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            // On failure this also falls back to NONE, whatever the general restriction is.
            footerAdsExpandableLyricsRestrictions = LyricsRestriction.NONE;
        }

        // CACHING/RETRIES  params
        cacheEnabled = JsonUtils.optBooleanOrDefault(json, "cache_enabled", cacheEnabled);
        // The retry limits default to -1 and keep their current values when their keys are
        // missing.
        maxRetryAfterNoFill = JsonUtils.optIntOrDefault(json, "max_retry_after_no_fill", maxRetryAfterNoFill);
        maxRetryBeforeCache = JsonUtils.optIntOrDefault(json, "max_retry_before_cache", maxRetryBeforeCache);

        // AD BODY HACK
        adBodyHack = JsonUtils.optBooleanOrDefault(json, "ad_body_hack", adBodyHack);
    }

    /**
     * Writes the keys loadFromJson reads, with the values as stored. The exception is the intro
     * grace period, which is written only under the seconds key. A JSONException is caught, so the
     * object is returned with whatever was put before the failure.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            // Written with the rest, so feeding this object back to loadFromJson with enabled
            // false reads nothing else.
            json.put("enabled", bubblesEnabled);
            json.put("cluster_name", clusterName);
            json.put("fb_ad_placement_id", fbAdPlacementId);
            json.put("admob_ad_placement_id", admobAdPlacementId);
            json.put("grace_period_between_bubbles", gracePeriodBetweenBubbles);
            json.put("grace_period_between_ads", gracePeriodBetweenAds);
            json.put("bubble_priority_spotify_login", bubblePrioritySpotifyLogin);
            json.put("bubble_priority_fb_like", bubblePriorityFbLike);
            json.put("bubble_priority_rating", bubblePriorityRating);
            json.put("bubble_priority_love", bubblePriorityLove);
            json.put("bubble_priority_invites", bubblePriorityInvites);
            json.put("bubble_priority_get_premium", bubblePriorityGetPremium);
            json.put("bubble_priority_ads", bubblePriorityAds);
            json.put("can_skip_ads_after", canSkipAdsAfter);
            json.put("min_scrobbled_songs_ads", minScrobbledSongsAds);
            json.put("clicked_ads_scale_factor", clickedAdsScaleFactor);
            json.put("bubble_ads_auto_focus", bubbleAdsAutoFocus);
            json.put("display_ads_at_song_position", displayAdsAtSongPosition);
            // Enums are written as their stored text, which valueOf reads back once it is
            // upper-cased.
            json.put("clickable_area", clickableArea.toString());
            json.put("frequency_cap", frequencyCap);
            json.put("daily_adsfree_scrobbled_songs", dailyAdsFreeScrobbledSongs);
            json.put("footer_ads_enabled", footerAdsEnabled);
            json.put("footer_ads_fb_placement_id", footerAdsFbPlacementId);
            json.put("footer_ads_admob_placement_id", footerAdsAdmobPlacementId);
            json.put("ads_lyrics_restrictions", adsLyricsRestrictions.toString());
            json.put("intro_ads_min_time", introAdsMinTime);
            json.put("intro_ads_max_duration", introAdsMaxDuration);
            json.put("intro_ads_auto_focus_back", introAdsAutoFocusBack);
            json.put("intro_ads_skippable_in", introAdsSkippableIn);
            json.put("intro_ads_min_scrobbled_songs", introAdsMinScrobbledSongs);
            // Written under the seconds key, so a later loadFromJson takes the seconds branch and
            // does not divide by 1000.
            json.put("intro_ads_grace_period_sec", introAdsGracePeriodSec);
            json.put("footer_ads_refresh_time", footerAdsRefreshTime);
            json.put("footer_ads_refresh_delay", footerAdsRefreshDelay);

            json.put("footer_ads_expandable", footerAdsExpandable);
            json.put("footer_ads_expandable_min_scrobbled", footerAdsExpandableMinScrobbled);
            json.put("footer_ads_expandable_grace_period", footerAdsExpandableGracePeriod);

            json.put("footer_ads_expandable_intro_min_time", footerAdsExpandableIntroMinTime);
            json.put("footer_ads_expandable_intro_max_duration", footerAdsExpandableIntroMaxDuration);
            json.put("footer_ads_expandable_intro_min_scrobbled", footerAdsExpandableIntroMinScrobbled);
            json.put("footer_ads_expandable_intro_grace_period", footerAdsExpandableIntroGracePeriod);
            json.put("footer_ads_expandable_intro_skippable_in", footerAdsExpandableIntroSkippableIn);
            json.put("footer_ads_expandable_intro_auto_focus_back", footerAdsExpandableIntroAutoFocusBack);
            json.put("footer_ads_expandable_lyrics_restrictions", footerAdsExpandableLyricsRestrictions.toString());
            json.put("footer_ads_expandable_outro_min_time", footerAdsExpandableOutroMinTime);
            json.put("footer_ads_expandable_outro_max_duration", footerAdsExpandableOutroMaxDuration);
            json.put("footer_ads_expandable_outro_min_scrobbled", footerAdsExpandableOutroMinScrobbled);
            json.put("footer_ads_expandable_outro_grace_period", footerAdsExpandableOutroGracePeriod);
            json.put("footer_ads_expandable_outro_skippable_in", footerAdsExpandableOutroSkippableIn);
            json.put("footer_ads_expandable_outro_auto_focus_back", footerAdsExpandableOutroAutoFocusBack);

            // Direct deal config
            json.put("direct_deal_enabled", directDealEnabled);

            // get premium stack config
            json.put("get_premium_show_after_ads_closed", getPremiumShowAfterAdsClosed);
            json.put("get_premium_auto_focus_after_ads_closed", getPremiumAutoFocusAfterAdsClosed);
            json.put("footer_ads_get_premium_min_showed_ads", footerAdsGetPremiumMinShowedAds);
            json.put("footer_ads_get_premium_show_nofill", footerAdsGetPremiumShowNofill);
            json.put("footer_ads_get_premium_show_after_ads_closed", footerAdsGetPremiumShowAfterAdsClosed);
            json.put("footer_ads_get_premium_show_after_ads_closed_duration", footerAdsGetPremiumShowDuration);

            // package
            if (packageBlacklist != null && packageBlacklist.size() > 0) {
                JSONArray jArray = new JSONArray();
                for (String s : packageBlacklist) {
                    jArray.put(s);
                }
                json.put("package_blacklist", jArray);
            }

            // CACHING
            json.put("cache_enabled", cacheEnabled);
            json.put("max_retry_after_no_fill", maxRetryAfterNoFill);
            json.put("max_retry_before_cache", maxRetryBeforeCache);

            // AD BODY HACK
            json.put("ad_body_hack", adBodyHack);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Builds a multi-line dump for logs with one "-- key value" line per setting, using the
        // same key names as the JSON config.
        StringBuilder builder = new StringBuilder();

        builder.append("\n########### BUBBLE CONFIG ############ ")

        .append("\n-- cluster_name ").append(clusterName)
                .append("\n-- ").append("fb_ad_placement_id").append(" ").append(fbAdPlacementId)
                .append("\n-- ").append("admob_ad_placement_id").append(" ").append(admobAdPlacementId)
                .append("\n-- ").append("grace_period_between_bubbles").append(" ").append(gracePeriodBetweenBubbles)
                .append("\n-- ").append("grace_period_between_ads").append(" ").append(gracePeriodBetweenAds)
                .append("\n-- ").append("bubble_priority_spotify_login").append(" ").append(bubblePrioritySpotifyLogin)
                .append("\n-- ").append("bubble_priority_fb_like").append(" ").append(bubblePriorityFbLike)
                .append("\n-- ").append("bubble_priority_rating").append(" ").append(bubblePriorityRating)
                .append("\n-- ").append("bubble_priority_love").append(" ").append(bubblePriorityLove)
                .append("\n-- ").append("bubble_priority_invites").append(" ").append(bubblePriorityInvites)
                .append("\n-- ").append("bubble_priority_get_premium").append(" ").append(bubblePriorityGetPremium)
                .append("\n-- ").append("bubble_priority_ads").append(" ").append(bubblePriorityAds)
                .append("\n-- ").append("can_skip_ads_after").append(" ").append(canSkipAdsAfter)
                .append("\n-- ").append("min_scrobbled_songs_ads").append(" ").append(minScrobbledSongsAds)
                .append("\n-- ").append("clicked_ads_scale_factor").append(" ").append(clickedAdsScaleFactor)
                .append("\n-- ").append("bubble_ads_auto_focus").append(" ").append(bubbleAdsAutoFocus)
                .append("\n-- ").append("display_ads_at_song_position").append(" ").append(displayAdsAtSongPosition)
                .append("\n-- ").append("clickable_area").append(" ").append(clickableArea.toString())
                .append("\n-- ").append("frequency_cap").append(" ").append(frequencyCap)
                .append("\n-- ").append("daily_adsfree_scrobbled_songs").append(" ").append(dailyAdsFreeScrobbledSongs)
                .append("\n-- ").append("footer_ads_enabled").append(" ").append(footerAdsEnabled)
                .append("\n-- ").append("footer_ads_fb_placement_id").append(" ").append(footerAdsFbPlacementId)
                .append("\n-- ").append("footer_ads_admob_placement_id").append(" ").append(footerAdsAdmobPlacementId)
                .append("\n-- ").append("ads_lyrics_restrictions").append(" ").append(adsLyricsRestrictions.toString())
                .append("\n-- ").append("intro_ads_min_time").append(" ").append(introAdsMinTime)
                .append("\n-- ").append("intro_ads_max_duration").append(" ").append(introAdsMaxDuration)
                .append("\n-- ").append("intro_ads_auto_focus_back").append(" ").append(introAdsAutoFocusBack)
                .append("\n-- ").append("intro_ads_skippable_in").append(" ").append(introAdsSkippableIn)
                .append("\n-- ").append("intro_ads_min_scrobbled_songs").append(" ").append(introAdsMinScrobbledSongs)
                .append("\n-- ").append("intro_ads_grace_period_sec").append(" ").append(introAdsGracePeriodSec)
                .append("\n-- ").append("footer_ads_refresh_time").append(" ").append(footerAdsRefreshTime)
                .append("\n-- ").append("footer_ads_refresh_delay").append(" ").append(footerAdsRefreshDelay)

                .append("\n-- ").append("footer_ads_expandable").append(" ").append(footerAdsExpandable)
                .append("\n-- ").append("footer_ads_expandable_min_scrobbled").append(" ").append(footerAdsExpandableMinScrobbled)
                .append("\n-- ").append("footer_ads_expandable_grace_period").append(" ").append(footerAdsExpandableGracePeriod)
                .append("\n-- ").append("footer_ads_expandable_intro_min_time").append(" ").append(
                        footerAdsExpandableIntroMinTime)
                .append("\n-- ").append("footer_ads_expandable_intro_max_duration").append(" ").append(
                        footerAdsExpandableIntroMaxDuration)
                .append("\n-- ").append("footer_ads_expandable_intro_min_scrobbled").append(" ").append(
                        footerAdsExpandableIntroMinScrobbled)
                .append("\n-- ").append("footer_ads_expandable_intro_grace_period").append(" ").append(
                        footerAdsExpandableIntroGracePeriod)
                .append("\n-- ").append("footer_ads_expandable_intro_skippable_in").append(" ").append(
                        footerAdsExpandableIntroSkippableIn)
                .append("\n-- ").append("footer_ads_expandable_intro_auto_focus_back").append(" ").append(
                        footerAdsExpandableIntroAutoFocusBack)
                .append("\n-- ").append("footer_ads_expandable_lyrics_restrictions").append(" ").append(
                        footerAdsExpandableLyricsRestrictions.toString())
                .append("\n-- ").append("footer_ads_expandable_outro_min_time").append(" ").append(
                        footerAdsExpandableOutroMinTime)
                .append("\n-- ").append("footer_ads_expandable_outro_max_duration").append(" ").append(
                        footerAdsExpandableOutroMaxDuration)
                .append("\n-- ").append("footer_ads_expandable_outro_min_scrobbled").append(" ").append(
                        footerAdsExpandableOutroMinScrobbled)
                .append("\n-- ").append("footer_ads_expandable_outro_grace_period").append(" ").append(
                        footerAdsExpandableOutroGracePeriod)
                .append("\n-- ").append("footer_ads_expandable_outro_skippable_in").append(" ").append(
                        footerAdsExpandableOutroSkippableIn)
                .append("\n-- ").append("footer_ads_expandable_outro_auto_focus_back").append(" ").append(
                        footerAdsExpandableOutroAutoFocusBack)
                .append("\n-- ").append("package_blacklist").append(" ").append(Arrays.toString(packageBlacklist.toArray()))

                .append("\n-- ").append("direct_deal_enabled").append(" ").append(directDealEnabled)
                .append("\n-- ").append("get_premium_show_after_ads_closed").append(" ").append(getPremiumShowAfterAdsClosed)
                .append("\n-- ").append("get_premium_auto_focus_after_ads_closed").append(" ").append(getPremiumAutoFocusAfterAdsClosed)
                .append("\n-- ").append("footer_ads_get_premium_min_showed_ads").append(" ").append(footerAdsGetPremiumMinShowedAds)
                .append("\n-- ").append("footer_ads_get_premium_show_nofill").append(" ").append(footerAdsGetPremiumShowNofill)
                .append("\n-- ").append("footer_ads_get_premium_show_after_ads_closed").append(" ").append(footerAdsGetPremiumShowAfterAdsClosed)
                .append("\n-- ").append("footer_ads_get_premium_show_after_ads_closed_duration").append(" ").append(footerAdsGetPremiumShowDuration)
                .append("\n-- ").append("cache_enabled").append(" ").append(cacheEnabled)
                .append("\n-- ").append("max_retry_after_no_fill").append(" ").append(maxRetryAfterNoFill)
                .append("\n-- ").append("max_retry_before_cache").append(" ").append(maxRetryBeforeCache)
                .append("\n-- ").append("ad_body_hack").append(" ").append(adBodyHack)

                .append("\n#########################################\n");

        // The text begins and ends with banner lines so it stands out in a log.
        return builder.toString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only primitives, strings and a string list, with no
        // file descriptors.
        return 0;
    }

    /**
     * Must read the same types in the same order that writeToParcel writes them. Adding, removing
     * or reordering a field in only one of the two shifts every later read.
     */
    public void readFromParcel(Parcel in) {
        // Booleans travel as one byte, and only the value 1 reads as true.
        bubblesEnabled = in.readByte() == 1;
        clusterName = in.readString();
        fbAdPlacementId = in.readString();
        admobAdPlacementId = in.readString();
        gracePeriodBetweenBubbles = in.readLong();
        gracePeriodBetweenAds = in.readLong();
        bubblePrioritySpotifyLogin = in.readInt();
        bubblePriorityFbLike = in.readInt();
        bubblePriorityRating = in.readInt();
        bubblePriorityLove = in.readInt();
        bubblePriorityInvites = in.readInt();
        bubblePriorityGetPremium = in.readInt();
        bubblePriorityAds = in.readInt();
        canSkipAdsAfter = in.readLong();
        minScrobbledSongsAds = in.readInt();
        clickedAdsScaleFactor = in.readFloat();
        bubbleAdsAutoFocus = in.readByte() == 1;
        displayAdsAtSongPosition = in.readFloat();
        // Turns the text written by writeToParcel back into the constant.
        clickableArea = ClickableArea.valueOf(in.readString());
        frequencyCap = in.readInt();
        dailyAdsFreeScrobbledSongs = in.readInt();
        footerAdsEnabled = in.readByte() == 1;
        footerAdsFbPlacementId = in.readString();
        footerAdsAdmobPlacementId = in.readString();
        // Read with valueOf, the same way as the clickable area.
        adsLyricsRestrictions = LyricsRestriction.valueOf(in.readString());
        introAdsMinTime = in.readLong();
        introAdsMaxDuration = in.readLong();
        introAdsAutoFocusBack = in.readByte() == 1;
        introAdsSkippableIn = in.readInt();
        introAdsMinScrobbledSongs = in.readInt();
        introAdsGracePeriodSec = in.readLong();
        footerAdsRefreshTime = in.readLong();
        footerAdsRefreshDelay = in.readLong();
        footerAdsExpandable = in.readByte() == 1;
        footerAdsExpandableMinScrobbled = in.readInt();
        footerAdsExpandableGracePeriod = in.readLong();
        footerAdsExpandableIntroMinTime = in.readLong();
        footerAdsExpandableIntroMaxDuration = in.readLong();
        footerAdsExpandableIntroMinScrobbled = in.readInt();
        footerAdsExpandableIntroGracePeriod = in.readLong();
        footerAdsExpandableIntroSkippableIn = in.readInt();
        footerAdsExpandableIntroAutoFocusBack = in.readByte() == 1;
        footerAdsExpandableLyricsRestrictions = LyricsRestriction.valueOf(in.readString());
        footerAdsExpandableOutroMinTime = in.readLong();
        footerAdsExpandableOutroMaxDuration = in.readLong();
        footerAdsExpandableOutroMinScrobbled = in.readInt();
        footerAdsExpandableOutroGracePeriod = in.readLong();
        footerAdsExpandableOutroSkippableIn = in.readInt();
        footerAdsExpandableOutroAutoFocusBack = in.readByte() == 1;
        // Reads the string list written by writeList, at the same place in the order.
        packageBlacklist = in.readArrayList(ArrayList.class.getClassLoader());
        directDealEnabled = in.readByte() == 1;
        getPremiumShowAfterAdsClosed = in.readInt();
        getPremiumAutoFocusAfterAdsClosed = in.readByte() == 1;
        footerAdsGetPremiumMinShowedAds = in.readInt();
        // Read as an int because writeToParcel writes this flag with writeInt. Reading a byte here
        // would shift all the fields after it.
        footerAdsGetPremiumShowNofill = in.readInt() == 1 ? true : false;
        footerAdsGetPremiumShowAfterAdsClosed = in.readInt();
        footerAdsGetPremiumShowDuration = in.readInt();
        cacheEnabled = in.readByte() == 1;
        maxRetryAfterNoFill = in.readInt();
        maxRetryBeforeCache = in.readInt();
        adBodyHack = in.readByte() == 1;
    }

    /**
     * Parcelable Implementation
     */
    public static final Parcelable.Creator<MXMServiceFloatingBubbles> CREATOR = new Creator<MXMServiceFloatingBubbles>() {

        @Override
        public MXMServiceFloatingBubbles[] newArray(int size) {
            // Standard Parcelable array factory. It creates a new array of the given size, with
            // every slot null.
            return new MXMServiceFloatingBubbles[size];
        }

        @Override
        public MXMServiceFloatingBubbles createFromParcel(Parcel source) {
            // Uses the Parcel constructor, which reads every field and never applies initDefaults.
            return new MXMServiceFloatingBubbles(source);
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as a byte, 1 or 0, to match the readByte() == 1 checks in
        // readFromParcel.
        dest.writeByte((byte) (bubblesEnabled ? 1 : 0));
        dest.writeString(clusterName);
        dest.writeString(fbAdPlacementId);
        dest.writeString(admobAdPlacementId);
        dest.writeLong(gracePeriodBetweenBubbles);
        dest.writeLong(gracePeriodBetweenAds);
        dest.writeInt(bubblePrioritySpotifyLogin);
        dest.writeInt(bubblePriorityFbLike);
        dest.writeInt(bubblePriorityRating);
        dest.writeInt(bubblePriorityLove);
        dest.writeInt(bubblePriorityInvites);
        dest.writeInt(bubblePriorityGetPremium);
        dest.writeInt(bubblePriorityAds);
        dest.writeLong(canSkipAdsAfter);
        dest.writeInt(minScrobbledSongsAds);
        dest.writeFloat(clickedAdsScaleFactor);
        dest.writeByte((byte) (bubbleAdsAutoFocus ? 1 : 0));
        dest.writeFloat(displayAdsAtSongPosition);
        // Enums travel as their stored text and are restored with valueOf.
        dest.writeString(clickableArea.toString());
        dest.writeInt(frequencyCap);
        dest.writeInt(dailyAdsFreeScrobbledSongs);
        dest.writeByte((byte) (footerAdsEnabled ? 1 : 0));
        dest.writeString(footerAdsFbPlacementId);
        dest.writeString(footerAdsAdmobPlacementId);
        dest.writeString(adsLyricsRestrictions.toString());
        dest.writeLong(introAdsMinTime);
        dest.writeLong(introAdsMaxDuration);
        dest.writeByte((byte) (introAdsAutoFocusBack ? 1 : 0));
        dest.writeInt(introAdsSkippableIn);
        dest.writeInt(introAdsMinScrobbledSongs);
        dest.writeLong(introAdsGracePeriodSec);
        dest.writeLong(footerAdsRefreshTime);
        dest.writeLong(footerAdsRefreshDelay);
        dest.writeByte((byte) (footerAdsExpandable ? 1 : 0));
        dest.writeInt(footerAdsExpandableMinScrobbled);
        dest.writeLong(footerAdsExpandableGracePeriod);
        dest.writeLong(footerAdsExpandableIntroMinTime);
        dest.writeLong(footerAdsExpandableIntroMaxDuration);
        dest.writeInt(footerAdsExpandableIntroMinScrobbled);
        dest.writeLong(footerAdsExpandableIntroGracePeriod);
        dest.writeInt(footerAdsExpandableIntroSkippableIn);
        dest.writeByte((byte) (footerAdsExpandableIntroAutoFocusBack ? 1 : 0));
        dest.writeString(footerAdsExpandableLyricsRestrictions.toString());
        dest.writeLong(footerAdsExpandableOutroMinTime);
        dest.writeLong(footerAdsExpandableOutroMaxDuration);
        dest.writeInt(footerAdsExpandableOutroMinScrobbled);
        dest.writeLong(footerAdsExpandableOutroGracePeriod);
        dest.writeInt(footerAdsExpandableOutroSkippableIn);
        dest.writeByte((byte) (footerAdsExpandableOutroAutoFocusBack ? 1 : 0));
        // The list goes in at this exact place in the order. readFromParcel reads it back with
        // readArrayList.
        dest.writeList(packageBlacklist);

        dest.writeByte((byte) (directDealEnabled ? 1 : 0));
        dest.writeInt(getPremiumShowAfterAdsClosed);
        dest.writeByte((byte) (getPremiumAutoFocusAfterAdsClosed ? 1 : 0));
        dest.writeInt(footerAdsGetPremiumMinShowedAds);
        // Written with writeInt rather than writeByte, and readFromParcel reads it with readInt to
        // match.
        dest.writeInt(footerAdsGetPremiumShowNofill ? 1 : 0);
        dest.writeInt(footerAdsGetPremiumShowAfterAdsClosed);
        dest.writeInt(footerAdsGetPremiumShowDuration);

        dest.writeByte((byte) (cacheEnabled ? 1 : 0));
        dest.writeInt(maxRetryAfterNoFill);
        dest.writeInt(maxRetryBeforeCache);
        // The last field written. New fields added after it must also be read after adBodyHack.
        dest.writeByte((byte) (adBodyHack ? 1 : 0));
    }

    /**
     * Whether or not the direct deal stack is enabled
     *
     * @return true or false
     */
    /**
     * Whether the floating bubble is offered (the "enabled" key).
     */
    public boolean isEnabled() {
        // Returns the master switch that decides whether loadFromJson reads anything beyond
        // "enabled".
        return bubblesEnabled;
    }

    /**
     * Whether lyrics may be shown in the floating bubble: the config has no key of its own for
     * them, so they follow the bubble's "enabled".
     */
    public boolean isLyricsAvailable() {
        return bubblesEnabled;
    }

    public boolean isDirectDealEnabled() {
        return directDealEnabled;
    }

    /**
     * Bubble AdUnit Path
     *
     * @return
     */
    public String getBubbleAdUnitPath() {
        // Returns a fixed path that does not depend on the loaded config.
        return "/YOUR_NETWORK_CODE/floating-bubble";
    }

    /**
     * Footer Ad Unit path
     */
    public String getFooterAdUnitPath() {
        // A fixed path like the bubble one, not taken from the config.
        return "/YOUR_NETWORK_CODE/floating-footer";
    }

    /**
     * Indicates wether the Bubble Priority feature is enabled or not
     *
     * @return boolean
     */
    public boolean isBubblePriorityEnabled() {
        // Enabled when the ads priority is 0 or more. The default of 1 gives true, and a config
        // value of -1 gives false.
        return bubblePriorityAds >= 0;
    }

    /**
     * Whether or not the footer Ads feature is enabled
     *
     * @return boolean
     */
    public boolean isFooterAdsEnabled() {
        return footerAdsEnabled;
    }

    /**
     * Packages for which we don't want any side-car of place ads
     *
     * @return A list of packages blacklisted
     */
    public ArrayList<String> getPackageBlacklist() {
        // Returns the field itself, so changes made through the returned list change this config,
        // and the list is written out by toJson and to the parcel.
        return packageBlacklist;
    }

    /**
     * The fb placement ID
     *
     * @return
     */
    public String getFbAdPlacementId() {
        return fbAdPlacementId;
    }

    /**
     * The Admob placement ID
     */
    public String getAdmobAdPlacementId() {
        return admobAdPlacementId;
    }

    /**
     * Footer Specific Config
     */
    public String getFooterAdsFbPlacementId() {
        return footerAdsFbPlacementId;
    }

    public String getFooterAdsAdmobPlacementId() {
        return footerAdsAdmobPlacementId;
    }

    /**
     * Cluster name
     *
     * @return String
     */
    public String getClusterName() {
        return clusterName;
    }

    /**
     * Get Grace Period Between Bubbles (in millisecond)
     *
     * @return
     */
    public long getGracePeriodBetweenBubbles() {
        // Turns the stored value into milliseconds: 30 gives 30000.
        return gracePeriodBetweenBubbles * 1000;
    }

    /**
     * GetGrace between ads
     *
     * @return
     */
    public long getGracePeriodBetweenAds() {
        // Multiplied by 1000 like the bubbles grace period: 10 gives 10000.
        return gracePeriodBetweenAds * 1000;
    }

    /**
     * Get bubble fb like priority
     *
     * @return
     */
    public int getBubblePriorityFbLike() {
        return bubblePriorityFbLike;
    }

    public int getBubblePriorityRating() {
        return bubblePriorityRating;
    }

    public int getBubblePriorityLove() {
        return bubblePriorityLove;
    }

    public int getBubblePriorityGetPremium() {
        return bubblePriorityGetPremium;
    }

    public int getBubblePrioritySpotifyLogin() {
        return bubblePrioritySpotifyLogin;
    }

    public int getBubblePriorityAds() {
        return bubblePriorityAds;
    }

    /**
     * Time after which we can skip the ads
     *
     * @return millisec
     */
    public long getCanSkipAdsAfterMillis() {
        // Millisecond form of the skip delay: 5 gives 5000. getCanSkipAdsAfter returns the
        // unscaled value.
        return canSkipAdsAfter * 1000;
    }

    public long getCanSkipAdsAfter() {
        return canSkipAdsAfter;
    }

    /**
     * Min Scrobbled before showing a bubble
     *
     * @return
     */
    public int getMinScrobbledSongsAds() {
        return minScrobbledSongsAds;
    }

    public float getClickedAdsScaleFactor() {
        return clickedAdsScaleFactor;
    }

    public boolean isBubbleAdsAutoFocus() {
        return bubbleAdsAutoFocus;
    }

    public float getDisplayAdsAtSongPosition() {
        return displayAdsAtSongPosition;
    }

    public ClickableArea getClickableArea() {
        return clickableArea;
    }

    public int getFrequencyCap() {
        return frequencyCap;
    }

    public int getDailyAdsFreeScrobbledSongs() {
        return dailyAdsFreeScrobbledSongs;
    }

    public LyricsRestriction getAdsLyricsRestrictions() {
        return adsLyricsRestrictions;
    }

    public long getIntroAdsMinTime() {
        return introAdsMinTime;
    }

    public long getIntroAdsMaxDuration() {
        return introAdsMaxDuration;
    }

    public boolean isIntroAdsAutoFocusBack() {
        return introAdsAutoFocusBack;
    }

    public int getIntroAdsSkippableIn() {
        return introAdsSkippableIn;
    }

    public int getIntroAdsMinScrobbledSongs() {
        return introAdsMinScrobbledSongs;
    }

    public long getIntroAdsGracePeriodMillis() {
        // Stored in seconds after loadFromJson, so 45 gives 45000 here.
        return introAdsGracePeriodSec * 1000;
    }

    public boolean isFooterAdsRefreshEnabled() {
        return (getIntroAdsMinTime() > -1);
    }

    public boolean hasAdsLyricsRestrictions() {
        // True for any value other than NONE, including SYNCED_ONLY, NOT_SYNCED_ONLY and
        // UNDEFINED.
        return (getAdsLyricsRestrictions() != LyricsRestriction.NONE);
    }

    public long getFooterAdsRefreshTime() {
        return footerAdsRefreshTime;
    }

    public long getFooterAdsRefreshDelay() {
        return footerAdsRefreshDelay;
    }

    /**
     * ##################################################### Footer expandable
     * getters
     */

    public boolean isFooterAdsExpandable() {
        return footerAdsExpandable;
    }

    public LyricsRestriction getFooterAdsExpandableLyricsRestrictions() {
        return footerAdsExpandableLyricsRestrictions;
    }

    public int getFooterAdsExpandableMinScrobbled() {
        return footerAdsExpandableMinScrobbled;
    }

    public long getFooterAdsExpandableGracePeriodMillis() {
        // Multiplies the stored grace period by 1000. The default of 0 stays 0.
        return footerAdsExpandableGracePeriod * 1000;
    }

    // Ads EXPANDABLE OUTROS

    public long getFooterAdsExpandableOutroMinTime() {
        return footerAdsExpandableOutroMinTime;
    }

    public long getFooterAdsExpandableOutroMaxDuration() {
        return footerAdsExpandableOutroMaxDuration;
    }

    public int getFooterAdsExpandableOutroMinScrobbled() {
        return footerAdsExpandableOutroMinScrobbled;
    }

    public long getFooterAdsExpandableOutroGracePeriodMillis() {
        // Outro grace period in milliseconds: 20 gives 20000.
        return footerAdsExpandableOutroGracePeriod * 1000;
    }

    public int getFooterAdsExpandableOutroSkippableIn() {
        return footerAdsExpandableOutroSkippableIn;
    }

    public boolean isFooterAdsExpandableOutroAutoFocusBack() {
        return footerAdsExpandableOutroAutoFocusBack;
    }

    // Ads EXPANDABLE INTROS

    public long getFooterAdsExpandableIntroMinTime() {
        return footerAdsExpandableIntroMinTime;
    }

    public long getFooterAdsExpandableIntroMaxDuration() {
        return footerAdsExpandableIntroMaxDuration;
    }

    public int getFooterAdsExpandableIntroMinScrobbled() {
        return footerAdsExpandableIntroMinScrobbled;
    }

    public long getFooterAdsExpandableIntroGracePeriodMillis() {
        // Intro grace period in milliseconds, using the same scale of 1000 as the outro.
        return footerAdsExpandableIntroGracePeriod * 1000;
    }

    public int getFooterAdsExpandableIntroSkippableIn() {
        return footerAdsExpandableIntroSkippableIn;
    }

    public boolean isFooterAdsExpandableIntroAutoFocusBack() {
        return footerAdsExpandableIntroAutoFocusBack;
    }

    public boolean hasFooterAdsExpandableLyricsRestrictions() {
        // True whenever the expandable footer restriction is anything but NONE.
        return (getFooterAdsExpandableLyricsRestrictions() != LyricsRestriction.NONE);
    }

    public boolean hasFooterAdsExpandableIntroMinTime() {
        // -1 means unset. Any value from 0 up counts as set, 0 included.
        return (getFooterAdsExpandableIntroMinTime() > -1);
    }

    public boolean hasFooterAdsExpandableOutroMinTime() {
        // Same -1 test as the intro minimum time.
        return (getFooterAdsExpandableOutroMinTime() > -1);
    }

    public int getPremiumShowAfterAdsClosed() {
        return getPremiumShowAfterAdsClosed;
    }

    public boolean isGetPremiumAutoFocusAfterAdsClosed() {
        return getPremiumAutoFocusAfterAdsClosed;
    }

    public int getFooterAdsGetPremiumMinShowedAds() {
        return footerAdsGetPremiumMinShowedAds;
    }

    public boolean isFooterAdsGetPremiumShowNofill() {
        return footerAdsGetPremiumShowNofill;
    }

    public boolean hasFooterAdsGetPremiumShowAfterAdsClosed() {
        // Only counts of 1 or more count as set. The default of -1 and a value of 0 both give
        // false.
        return getFooterAdsGetPremiumShowAfterAdsClosed() > 0;
    }

    /**
     * Number of closed ads after which the footer get premium ad is shown
     *
     * @return int
     */
    public int getFooterAdsGetPremiumShowAfterAdsClosed() {
        return footerAdsGetPremiumShowAfterAdsClosed;
    }

    public int getPremiumShowDuration() {
        // Raw duration in seconds. The default is 15.
        return this.footerAdsGetPremiumShowDuration;
    }

    public long getPremiumShowDurationMillis() {
        // Any negative value gives the sentinel -1. Otherwise seconds become milliseconds, so the
        // default of 15 gives 15000.
        return footerAdsGetPremiumShowDuration < 0 ? -1 : TimeUnit.SECONDS.toMillis(footerAdsGetPremiumShowDuration);
    }

    /**
     * CACHING
     */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public int getMaxRetryAfterNoFill() {
        // -1 by default. The value is returned as it is, with no check here.
        return maxRetryAfterNoFill;
    }

    public int getMaxRetryBeforeCache() {
        return maxRetryBeforeCache;
    }

    /**
     * AD BODY HACK
     */
    public boolean isAdBodyHack() {
        // Defaults to true from its field initializer. loadFromJson changes it only when the
        // config has "ad_body_hack" and "enabled" is true.
        return adBodyHack;
    }
}
