/*
 * Keeps the app's configuration in one static key-value table and moves it between three places:
 * shared preferences, the server's config response and callers that read single values. `init`
 * stores the context and the `UserSession` callback, then `loadConfig` reads saved preferences,
 * fills any missing key with a default and writes the full set back. `loadConfigFromApi` applies a
 * server response on top of that table. It also rebuilds the service, endpoint and language maps,
 * runs the trial and grace-period rules and reports changes through the callback. Most methods
 * read `appContext` or `callback`, so `init` must run before them; the one exception is
 * `loadPreliminaryConfig`, which takes its own context.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.core.api.config.endpoint.MXMEndPoint;
import com.landalor.android.model.Language;
import com.landalor.android.model.MXMConfigError;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMLocation;
import com.landalor.android.model.service.MXMApiService;
import com.landalor.android.model.service.MXMServiceFloatingBubbles;
import com.landalor.android.model.service.cache.MXMServiceCache;
import com.landalor.android.model.service.cache.MXMServiceCacheScenario;
import com.landalor.android.model.tracking.MXMTracking;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
	/**
	 * Selector values for the `returnParam` argument of `loadConfigFromApi`: NONE returns null,
	 * ERROR returns the error parsed from the response's "error" object, and CONFIG_ERROR returns
	 * the sub-coded error built from the "active_products" check.
	 */
	public static int RETURN_NONE = 0;
	public static int RETURN_ERROR = 1;
	public static int RETURN_CONFIG_ERROR = 2;
	/**
	 * Default for "banner_interstitial_positions"; `putDefaultList` copies it into a fresh
	 * `ArrayList`, so the array itself is never stored in the table.
	 */
	private static final String[] defaultInterstitialPositions = {"Android_Interstitial_NO_INTERSTITIAL"};
	/**
	 * Default for "packages", a single empty string. With the count-based storage used below
	 * HONEYCOMB, `loadStringList` skips empty strings, so reloading there yields an empty list.
	 */
	public final static String[] defaultPackages = {""};
	/**
	 * Central store for every config value, keyed by preference name. `Hashtable` rejects null
	 * keys and values, so a `put` with null throws `NullPointerException`. Each call is
	 * synchronized on its own, but sequences of calls are not atomic.
	 */
	private static Hashtable<String, Object> configValues = new Hashtable<String, Object>();
	/**
	 * Set by `init`; every preference read or write except `loadPreliminaryConfig` goes through
	 * this context, so calling those methods before `init` fails on a null context.
	 */
	private static Context appContext = null;
	/**
	 * Receiver of the session-side effects of `loadConfigFromApi` (token, user, trial changes,
	 * products). It must be set by `init` before that method runs.
	 */
	private static UserSession callback = null;
	/**
	 * Services keyed by `getName()`; registering a service with an existing name replaces the old
	 * one, and the map is never cleared here, so entries from earlier loads remain until
	 * overwritten.
	 */
	static Map<String, MXMApiService> services = new HashMap<String, MXMApiService>();
	/**
	 * Endpoints keyed by priority; `init` replaces the map with the saved one and
	 * `loadConfigFromApi` clears and refills it from the response.
	 */
	static Map<RequestPriority, MXMEndPoint> endPoints = new HashMap<RequestPriority, MXMEndPoint>();
	private final static String[] defaultNotificationTags = {};
	
	/**
	 * Language lookups filled by `parseTranslationLanguages`: two-letter codes go into
	 * `languagesByCode`, ISO3 codes into `languagesByName`, and `getLanguage` picks the map by
	 * input length.
	 */
	static Map<String, Language> languagesByCode = new HashMap<String, Language>();
	static Map<String, Language> languagesByName = new HashMap<String, Language>();	
	
	/**
	 * Drawn once per `init` in [0, 1), so `getBestMusicIdService` keeps choosing the same service
	 * for the life of the process instead of switching on each call.
	 */
	static double randomSeed;
	
	/**
	 * Returns the floating-bubble settings of the BUBBLESERVER service, or a new default object
	 * when they are absent or fail to load; this method never returns null.
	 */
	public static MXMServiceFloatingBubbles getFloatingBubblesConfig() {
		MXMServiceFloatingBubbles floatingBubbles = null;
		try {
			// If no BUBBLESERVER service is registered, `getService` returns null and this call
			// throws `NullPointerException`, which the catch below turns into the default object.
			floatingBubbles = getService(ServiceType.BUBBLESERVER).getFloatingBubbles();
			
			if (floatingBubbles == null) {
				AppLogger.warn("MXMConfig", "**** BUBBLES CONFIG IS MISSING, returning DEFAULT_OFFLINE conf ****");
				floatingBubbles = new MXMServiceFloatingBubbles();
			}
		} catch (Exception e) {
			AppLogger.warnWithThrowable("MXMConfig", "**** BUBBLES CONFIG HAS ERRORS, returning DEFAULT_OFFLINE conf ****", e);
			floatingBubbles = new MXMServiceFloatingBubbles();
		}

		return floatingBubbles;
	}
	
	/**
	 * Looks up a service by the name its `ServiceType` maps to; returns null when nothing under
	 * that name has been registered.
	 */
	public static MXMApiService getService(ServiceType type) {
		return services.get(type.getServiceName());
	}
	
	/**
	 * Keyed by the service's own name, so a later registration with the same name overwrites the
	 * earlier entry.
	 */
	public static void registerService(MXMApiService service) {
		services.put(service.getName(), service);
	}
	
	/**
	 * Returns null when no endpoint with this priority was loaded or received.
	 */
	public static MXMEndPoint getEndPoint(RequestPriority priority) {
		return endPoints.get(priority);
	}

	/** The stored default end point, or the built-in one when none is stored. */
	public static MXMEndPoint getDefaultEndPoint() {
		// The map may lack DEFAULT after a response without "endpoint_list", because
		// `loadConfigFromApi` clears it first.
		MXMEndPoint stored = endPoints.get(RequestPriority.DEFAULT);
		return stored != null ? stored : MXMEndPoint.DEFAULT_END_POINT;
	}

	/**
	 * Stores the context and callback, loads the saved endpoints and the saved configuration.
	 * @param context
	 */
	public static void init(Context context, UserSession cb) {
		// The context and callback are assigned before `loadConfig`, which reads and writes
		// preferences through `appContext`.
		callback = cb;
		appContext = context;
		// Replaces the whole endpoint map with the saved endpoints for this context.
		endPoints = MXMEndPoint.loadEndPoints(context);
		// A new seed on each `init`; `getBestMusicIdService` compares it with the GRACENOTE weight
		// share to choose between the two music-ID services.
		randomSeed = new Random(System.currentTimeMillis()).nextDouble();
		// Runs last so that saved values are read first and defaults only fill the gaps.
		loadConfig();
	}
	
	/**
	 * Returns the raw stored object, or null for an unknown key; callers cast to the type that
	 * `loadDefaults` uses for that key.
	 */
	public static Object getValue(String paramName) {
		return configValues.get(paramName);
	}
	
	/**
	 * Puts a value straight into the table without saving it; a later `saveConfig` persists it. A
	 * null value throws `NullPointerException` because the table is a `Hashtable`.
	 */
	public static void putValue(String key, Object value) {
		configValues.put(key, value);
	}
	
	/**
	 * Gives every key that `saveConfig` writes a value of the type `saveConfig` casts to, such as
	 * `Integer` for counts and `Long` for timestamps and times. `putDefault` skips keys already
	 * loaded, so saved and server values win over these. The final `saveConfig` then writes the
	 * complete set, which makes the next `loadFromPrefs` find "user_token" and read everything
	 * back.
	 */
	private static void loadDefaults() {
		putDefault("finger_version", 0);		
		putDefault("finger_total_count", 0);
		putDefault("finger_day_count", 0);
		putDefault("finger_month_count", 0);
		putDefault("finger_total_success_count", 0);
		putDefault("finger_total_max", 1000);
		putDefault("finger_day_max", 15);
		putDefault("finger_month_max", 100);
		// Stored as `Long` because `updateDayCounter` and `updateMonthCounter` cast these
		// timestamps to `Long`; an `Integer` here would throw `ClassCastException`.
		putDefault("finger_last_day_update", System.currentTimeMillis());
		putDefault("finger_last_month_update", System.currentTimeMillis());
		putDefault("settings_enable_scrobbling", true);
		putDefault("settings_pause_music_on_fingerprint", true);
		putDefault("settings_widget_automatic_fingerprint", true);
		putDefault("user_token", "");
		putDefault("mxm_blbl_enable_hideshow", false);
		putDefault("mxm_gplus_token", "");
		putDefault("mxm_facebook_token", "");
		putDefault("mxm_facebook_token_expires", (long)0);
		putDefault("mxm_twitter_token", "");
		putDefault("mxm_twitter_token_expires", (long)0);
		putDefault("mxm_twitter_token_secret", "");
		putDefault("mxm_foursquare_token", "");
		putDefault("mxm_tumblr_token_secret", "");
		putDefault("mxm_tumblr_verifier", "");
		putDefault("mxm_force_login_screen", false);
		putDefault("mxm_sync_fav_max_list", 300);
		putDefault("mxm_sync_finger_max_list", 100);
		putDefault("mxm_fav_limit_force_login", 0);
		putDefault("mxm_save_pcm", true);
		putDefault("mxm_api_min_confidence", 940);
		putDefault("gracenoteUpdateTime", 7);
		putDefault("local_notification", true);
		putDefault("local_notification_message", "");
		putDefault("mxm_enable_crashlytics", true);
		putDefault("mxm_enable_hockeyapp", false);
		putDefault("mxm_enable_google_analytics", false);
		putDefault("mxm_enable_pre_recording", false);
		putDefault("mxm_lyrics_reliable_timestamp", (long)0);
		putDefault("enableMicSerial", true);
		putDefault("enable_search_as_you_type", true);
		putDefault("interstitial_search_start_count", 3);
		putDefault("banner_sdk_current", "none");
		putDefault("banner_refresh_enabled", false);
		putDefault("banner_only_native", true);
		// List-valued keys go through `putDefaultList` so that `saveConfig` can cast them to
		// `ArrayList<String>`.
		putDefaultList("banner_interstitial_positions", defaultInterstitialPositions);
		putDefault("mopub_Campaign_Enabled", true);
		putDefault("mopub_MNC", "720");
		putDefault("mxm_nativeads_enabled", true);
		putDefault("mxm_nativeads_timeout", 15);
		putDefault("mxm_nativeads_bubble_bouncedelay", 5);
		putDefault("inAppPurchaseEnabled", false);
		putDefault("inAppPurchaseInviteEnabled", false);
		putDefault("inAppPurchaseTime", (long)(7776000));
		putDefault("inAppPurchaseInviteTime", (long)(1));
		putDefault("inAppPurchaseReminderTime", (long)259200);
		putDefault("inAppPurchaseInviteFriends", 5);
		putDefault("trial", true);
		putDefault("cluster", "");
		putDefaultList("packages", defaultPackages);
		putDefault("mxm_youtube_enabled", true);
		putDefault("mxm_youtube_apikey", "YOUR_YOUTUBE_API_KEY");
		putDefault("mxm_youtube_ads_hack", false);
		putDefault("tracking_url", "html");
		putDefault("floating_session_timeout", (long) -1);
		putDefault("ultron_default_enabled", false);
		putDefault("ultron_video_tutorial_id", "6GWk6sK_u2k");
		putDefault("tracking_all_delay", (long) 0);
		putDefault("tracking_all_cache_ttl", (long) 0);
		putDefault("can_skip_login", true);
		putDefault("mxm_mediation_enabled", false);
		putDefault("translation_threshold", 30);
		putDefault("config_name", "unknown");
		putDefaultList("notification_hub_tag_list", defaultNotificationTags);
		putDefault("lockscreen_enabled", true);
		putDefault("lockscreen_use_external_app", false);		
		
		// Writes the merged table at once, so the defaults become saved values too.
		saveConfig();
	}
	
	/**
	 * Adds a mutable copy of the array only when the key is missing; an existing list, even an
	 * empty one, is kept.
	 */
	private static void putDefaultList(String key, String[] defaultList) {
		if (!configValues.containsKey(key)) {
			ArrayList<String> stringList = new ArrayList<String>();
			Collections.addAll(stringList, defaultList);
			
			configValues.put(key, stringList);
		}
	}
	
	/**
	 * Only fills a missing key, so loaded or received values are never overwritten by defaults.
	 */
	private static void putDefault(String key, Object value) {
		if (!configValues.containsKey(key)) {
			configValues.put(key, value);
		}
	}
	
	
	/**
	 * Counts one fingerprint in the total, daily and monthly counters and saves them. Reloading
	 * first merges values saved elsewhere in the process, so the increment applies to the latest
	 * stored count, not a stale in-memory one.
	 */
	public static void recordFingerprint() {
		// `loadConfig` ends with `loadDefaults`, which already saves once, so this method commits
		// the preferences twice.
		loadConfig();
		int fingers = (Integer) configValues.get("finger_total_count");
		configValues.put("finger_total_count", ++fingers);
		// Both counters reset themselves when their period has changed before counting this
		// fingerprint.
		updateDayCounter();
		updateMonthCounter();
		saveConfig();
	}
	
	/**
	 * If the saved day differs from today, the count restarts at zero and the timestamp moves to
	 * now, then the count rises by one. For example, a count of 7 from yesterday becomes 1, while
	 * a count of 7 from today becomes 8. The return value is true in every path.
	 */
	private static boolean updateDayCounter() {
		final Calendar cal = Calendar.getInstance();
		// The timestamp key must hold a `Long`; `loadDefaults` and `loadLong` both store it that
		// way.
		cal.setTime(new Date((Long) configValues.get("finger_last_day_update")));
		
		// The day comparison uses year, month and day-of-month in the default time zone, so the
		// counter resets at local midnight and not after 24 hours.
		if (!isSameDay(cal)) {
			// reset day counter and record current time
			configValues.put("finger_day_count", 0);
			configValues.put("finger_last_day_update", System.currentTimeMillis());
		}

		int currentDayCount = (Integer) configValues.get("finger_day_count");
		configValues.put("finger_day_count", ++currentDayCount);
		return true;
	}
	
	/**
	 * Works like `updateDayCounter` but compares year and month only. A count of 40 saved in the
	 * previous month becomes 1; one saved this month becomes 41.
	 */
	private static boolean updateMonthCounter() {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date((Long) configValues.get("finger_last_month_update")));
		
		if (!isSameMonth(cal)) {
			// reset month counter and record current time
			configValues.put("finger_month_count", 0);
			configValues.put("finger_last_month_update", System.currentTimeMillis());
		}
		
		int currentMonthCount = (Integer) configValues.get("finger_month_count");
		configValues.put("finger_month_count", ++currentMonthCount);
		return true;
	}
	
	/**
	 * Static synchronized, so it shares the `ConfigManager.class` monitor with the block in
	 * `saveConfig`; the nested save re-enters that lock on the same thread. The order matters:
	 * saved values load first, then `loadDefaults` fills what is still missing and saves.
	 */
	public synchronized static void loadConfig() {
		final boolean result = loadFromPrefs(appContext);
		
		if (result) {
			AppLogger.warn("saveConfig", "loadConfig result is false, calling fillMissingValuesAndSaveConfig()");
		}
		
		loadDefaults();
	}
	
	/**
	 * Loads only the lockscreen, trial, mediation and tracking keys plus the APPADS service, using
	 * a context passed in instead of `appContext`. It can therefore run before `init`. Each flag
	 * falls back to its default when it is not saved.
	 */
	public static void loadPreliminaryConfig(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", getPrefsMode());
		
		// "user_token" is written by every save, so its absence means no configuration was ever
		// saved and there is nothing to read.
		if (!prefs.contains("user_token")) {
			return;
		}

		// `loadBoolean` leaves the table untouched for a missing key, so the check below supplies
		// the same default that `loadDefaults` uses.
		loadBoolean("lockscreen_enabled", prefs);
		if(!configValues.containsKey("lockscreen_enabled")) {
			configValues.put("lockscreen_enabled", true);
		}
		
		loadBoolean("lockscreen_use_external_app", prefs);
		if(!configValues.containsKey("lockscreen_use_external_app")) {
			configValues.put("lockscreen_use_external_app", false);
		}
		
		loadBoolean("trial", prefs);
		if(!configValues.containsKey("trial")) {
			configValues.put("trial", true);
		}
		
		loadBoolean("mxm_mediation_enabled", prefs);
		if(!configValues.containsKey("mxm_mediation_enabled")) {
			configValues.put("mxm_mediation_enabled", false);		
		}
		
		loadLong("tracking_all_delay", prefs);
		if(!configValues.containsKey("tracking_all_delay")) {
			configValues.put("tracking_all_delay", 0L);		
		}
		
		loadLong("tracking_all_cache_ttl", prefs);
		if(!configValues.containsKey("tracking_all_cache_ttl")) {
			configValues.put("tracking_all_cache_ttl", 0L);		
		}
		
		// Services are saved as a set of JSON strings by `saveConfig`; an entry that fails to
		// parse is logged and skipped.
		final Set<String> serviceListPrefSet = prefs.getStringSet("service_list", new HashSet<String>());
		
		for (String serviceJson : serviceListPrefSet) {
			try {
				JSONObject json = new JSONObject(serviceJson);
				String name = JsonUtils.optString(json, "name");
				
				// Only the APPADS service is registered at this stage; the other saved services
				// are left for `loadFromPrefs`.
				if (TextUtils.equals(name, ServiceType.APPADS.getServiceName())) {
					registerService(new MXMApiService(json));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Applies one server config response in a fixed order: token, update info, user, location,
	 * "app_config" values, tracking, services, endpoints, languages, error, trial and grace
	 * period, products, ad and lockscreen flags. A missing "app_config" object or a value of the
	 * wrong type makes the `getX` calls throw `JSONException`. That aborts the remaining steps,
	 * while earlier steps have already taken effect. Nothing here calls `saveConfig`, except the
	 * token, which is saved at once.
	 */
	public static MXMConfigError loadConfigFromApi(JSONObject response, int returnParam, boolean onlyUpdateConfig) throws JSONException {
		AppLogger.debug("MXMConfig", "loadConfigFromAPI");
		
		MXMConfigError error = null;
		MXMConfigError configError = null;
		
		// user token
		readString("user_token", response);
		// The callback receives the token, read back after the response value was
		// applied.
		callback.setConfigUserToken((String) getValue("user_token"));
		// Commits only the token, immediately and separately from the full configuration.
		saveToken();

		// upgrade info
		JSONObject jsonUpgradeInfo = JsonUtils.optJSONObject(response, "upgrade_info", null);
		UpdateInfo updateInfo;
		if(jsonUpgradeInfo != null) {
			// Built and stored with the callback's user token; when the response has no
			// "upgrade_info", a fresh `UpdateInfo` is saved and handed to the callback instead.
			updateInfo = UpdateInfo.fromResponse(appContext, callback.getUserToken(), jsonUpgradeInfo);
		} else {
			updateInfo = new UpdateInfo();
			updateInfo.save(appContext, callback.getUserToken());
		}
		callback.setUpdateInfo(updateInfo);
		
		// user
		JSONObject jsonUser = JsonUtils.optJSONObject(response, "user", null);
		MXMCoreUser user = MXMCoreUser.getInstance(appContext);
		if(jsonUser == null) {
			// A response without "user" resets the stored user instead of keeping the previous
			// one.
			user.resetUser(appContext);
		} else {
			MXMCoreUser.loadFromJson(appContext, jsonUser.toString(), true);
			user.saveToPreferences(appContext);
		}
		
		// location
		MXMLocation location = null; 
		try {
			JSONObject jsonLocation = JsonUtils.optJSONObject(response, "location", null);
			// With no "location" object, `jsonLocation` is null and `toString()` throws
			// `NullPointerException`. The catch logs it and the user's location is left unchanged.
			location = MXMLocation.parseData(jsonLocation.toString(), StatusCode.fromCode(200));
		} catch(Exception e) {
			AppLogger.errorWithThrowable("MXMConfig", "MXMLocation.parseData Exception",e);
		}
		
		if(location != null) {
			user.setLocation(location);
			user.saveToPreferences(appContext);
		}
		
		if(!onlyUpdateConfig) {
			// When only the config is being updated, the user's preferences are still saved above,
			// but the callback keeps its current user object.
			callback.setCoreUser(user);
		}

		// config
		JSONObject jsonConfig = response.getJSONObject("app_config");
		// Each `readX` call changes its key only when the key is present and non-null, so keys the
		// server omits keep their loaded or default value.
		readInt("finger_version", jsonConfig);
		readInt("finger_total_max", jsonConfig);
		readInt("finger_day_max", jsonConfig);
		readInt("finger_month_max", jsonConfig);
		readBoolean("settings_enable_scrobbling", jsonConfig);
		readBoolean("settings_pause_music_on_fingerprint", jsonConfig);
		readBoolean("settings_widget_automatic_fingerprint", jsonConfig);
		readBoolean("mxm_blbl_enable_hideshow", jsonConfig);
		readBoolean("mxm_force_login_screen", jsonConfig);
		readInt("mxm_sync_fav_max_list", jsonConfig);
		readInt("mxm_sync_finger_max_list", jsonConfig);
		readInt("mxm_fav_limit_force_login", jsonConfig);
		readBoolean("mxm_save_pcm", jsonConfig);
		readInt("mxm_api_min_confidence", jsonConfig);
		readInt("gracenoteUpdateTime", jsonConfig);
		readBoolean("local_notification", jsonConfig);
		readString("local_notification_message", jsonConfig);
		readBoolean("mxm_enable_crashlytics", jsonConfig);
		readBoolean("mxm_enable_hockeyapp", jsonConfig);
		readBoolean("mxm_enable_google_analytics", jsonConfig);
		readBoolean("mxm_enable_pre_recording", jsonConfig);
		readLong("mxm_lyrics_reliable_timestamp", jsonConfig);
		readBoolean("enableMicSerial", jsonConfig);
		readBoolean("enable_search_as_you_type", jsonConfig);
		readString("cluster", jsonConfig);
		readStringList("packages", jsonConfig);
		readBoolean("mxm_youtube_enabled", jsonConfig);
		readString("mxm_youtube_apikey", jsonConfig);
		readBoolean("mxm_youtube_ads_hack", jsonConfig);
		readBoolean("inAppPurchaseEnabled", jsonConfig);
		readBoolean("inAppPurchaseInviteEnabled", jsonConfig);
		readLong("inAppPurchaseTime", jsonConfig);
		readLong("inAppPurchaseInviteTime", jsonConfig);
		readLong("inAppPurchaseReminderTime", jsonConfig);		
		readInt("inAppPurchaseInviteFriends", jsonConfig);		
		readString("tracking_url", jsonConfig);		
		readLong("floating_session_timeout", jsonConfig);		
		readBoolean("ultron_default_enabled", jsonConfig);		
		readString("ultron_video_tutorial_id", jsonConfig);	
		readBoolean("can_skip_login", jsonConfig);		
		readBoolean("mxm_mediation_enabled", jsonConfig);
		readInt("translation_threshold", jsonConfig);
		readString("config_name", jsonConfig);
		
		// A "tracking_list" entry without a "tracking" object, or one that fails to parse, is
		// skipped; the other entries are still read.
		JSONArray trackingList = JsonUtils.optJSONArray(jsonConfig, "tracking_list", null);
		
		if (trackingList != null) {
			ArrayList<MXMTracking> trackingActions = new ArrayList<MXMTracking>();
			
			for (int i=0; i<trackingList.length(); i++) {
				try {
					JSONObject o = trackingList.getJSONObject(i);
					o = JsonUtils.optJSONObject(o, "tracking", null);
					
					if (o != null) {
						trackingActions.add(MXMTracking.fromJson(o));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// the first tracking entry for ALL sets delay and cache ttl (seconds to milliseconds)
			for (MXMTracking action : trackingActions) {
				// The server sends seconds, but the values are stored in milliseconds. A delay of
				// 5 becomes 5000 and a TTL of 60 becomes 60000. Later ALL entries are ignored.
				if (action != null && action.getContext() == TrackingContext.ALL) {
					putValue("tracking_all_delay", action.getDelay() * 1000L);
					putValue("tracking_all_cache_ttl", action.getTrackCacheTtl() * 1000L);
					break;
				}
			}
		}
		
		// Services from the response overwrite existing services with the same name; the others
		// stay registered.
		JSONArray serviceList = JsonUtils.optJSONArray(jsonConfig, "service_list", null);
		if (serviceList != null) {
			for (int i=0; i<serviceList.length(); i++) {
				try {
					JSONObject o = serviceList.getJSONObject(i);
					o = JsonUtils.optJSONObject(o, "service", null);
					
					if (o != null) {
						// An entry without a "service" object or with bad JSON is skipped; the
						// other entries are still read.
						registerService(MXMApiService.fromJSON(o));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// register built-in services that are missing from the config
		ensureDefaultServices();
		
		// Cleared even when the response has no "endpoint_list". In that case the map stays empty
		// in memory, the saved copy is not rewritten, and `getDefaultEndPoint` falls back to its
		// built-in value.
		endPoints.clear();
		
		JSONArray endPointList = JsonUtils.optJSONArray(jsonConfig, "endpoint_list", null);
		if (endPointList != null) {
			for (int i=0; i<endPointList.length(); i++) {
				try {
					JSONObject o = endPointList.getJSONObject(i);
					o = JsonUtils.optJSONObject(o, "endpoint", null);
					
					if (o != null) {
						final MXMEndPoint endPoint = MXMEndPoint.fromJson(o.toString());
						
						// Entries without a server type have no key and are dropped; a later entry
						// with the same type replaces an earlier one.
						if(endPoint != null && endPoint.getServerType() != null) {
							endPoints.put(endPoint.getServerType(), endPoint);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Saved only when the response carried a list, so the saved endpoints match the map
			// rebuilt above.
			MXMEndPoint.saveEndPoints(appContext, endPoints);
		}
		
		// Android's `getString` turns a non-string value into its text, so an array is kept as
		// JSON text for `saveConfig` to persist and `loadFromPrefs` to parse again.
		readString("translation_languages", jsonConfig);
		try {
			JSONArray translationLanguages;
			translationLanguages = JsonUtils.optJSONArray(jsonConfig, "translation_languages", 
					new JSONArray("[{\"en_name\":\"Afrikaans\",\"code\":\"af\"},{\"en_name\":\"Albanian\",\"code\":\"sq\"},{\"en_name\":\"Arabic\",\"code\":\"ar\"},{\"en_name\":\"Armenian\",\"code\":\"hy\"},{\"en_name\":\"Azerbaijani\",\"code\":\"az\"},{\"en_name\":\"Bengali\",\"code\":\"bn\"},{\"en_name\":\"Bosnian\",\"code\":\"bs\"},{\"en_name\":\"Bulgarian\",\"code\":\"bg\"},{\"en_name\":\"Chinese (Simplified)\",\"code\":\"zh\"},{\"en_name\":\"Chinese (Traditional)\",\"code\":\"z1\"},{\"en_name\":\"Chinese-Romaji\",\"code\":\"rz\"},{\"en_name\":\"Croatian\",\"code\":\"hr\"},{\"en_name\":\"Czech\",\"code\":\"cs\"},{\"en_name\":\"Danish\",\"code\":\"da\"},{\"en_name\":\"Dutch\",\"code\":\"nl\"},{\"en_name\":\"English\",\"code\":\"en\"},{\"en_name\":\"Estonian\",\"code\":\"et\"},{\"en_name\":\"Filipino\",\"code\":\"f1\"},{\"en_name\":\"Finnish\",\"code\":\"fi\"},{\"en_name\":\"French\",\"code\":\"fr\"},{\"en_name\":\"Georgian\",\"code\":\"ka\"},{\"en_name\":\"German\",\"code\":\"de\"},{\"en_name\":\"Greek\",\"code\":\"el\"},{\"en_name\":\"Haitian Creole\",\"code\":\"ht\"},{\"en_name\":\"Hebrew\",\"code\":\"he\"},{\"en_name\":\"Hindi\",\"code\":\"hi\"},{\"en_name\":\"Hungarian\",\"code\":\"hu\"},{\"en_name\":\"Icelandic\",\"code\":\"is\"},{\"en_name\":\"Indonesian\",\"code\":\"id\"},{\"en_name\":\"Italian\",\"code\":\"it\"},{\"en_name\":\"Japanese\",\"code\":\"ja\"},{\"en_name\":\"Japanese-romaji\",\"code\":\"rj\"},{\"en_name\":\"Kazakh\",\"code\":\"kk\"},{\"en_name\":\"Korean\",\"code\":\"ko\"},{\"en_name\":\"Korean-romaji\",\"original_name\":\"Korean romanji\",\"code\":\"rk\"},{\"en_name\":\"Kirghiz\",\"code\":\"ky\"},{\"en_name\":\"Lao\",\"code\":\"lo\"},{\"en_name\":\"Latvian\",\"code\":\"lv\"},{\"en_name\":\"Lithuanian\",\"code\":\"lt\"},{\"en_name\":\"Macedonian\",\"code\":\"mk\"},{\"en_name\":\"Malay\",\"code\":\"ms\"},{\"en_name\":\"Mongolian\",\"code\":\"mn\"},{\"en_name\":\"Nepali\",\"code\":\"ne\"},{\"en_name\":\"Norwegian\",\"code\":\"no\"},{\"en_name\":\"Persian\",\"code\":\"fa\"},{\"en_name\":\"Polish\",\"code\":\"pl\"},{\"en_name\":\"Portuguese\",\"code\":\"pt\"},{\"en_name\":\"Panjabi\",\"code\":\"pa\"},{\"en_name\":\"Romanian\",\"code\":\"ro\"},{\"en_name\":\"Russian\",\"code\":\"ru\"},{\"en_name\":\"Serbian\",\"code\":\"sr\"},{\"en_name\":\"Slovak\",\"code\":\"sk\"},{\"en_name\":\"Slovenian\",\"code\":\"sl\"},{\"en_name\":\"Spanish\",\"code\":\"es\"},{\"en_name\":\"Swedish\",\"code\":\"sv\"},{\"en_name\":\"Thai\",\"code\":\"th\"},{\"en_name\":\"Turkish\",\"code\":\"tr\"},{\"en_name\":\"Ukrainian\",\"code\":\"uk\"},{\"en_name\":\"Uzbek\",\"code\":\"uz\"},{\"en_name\":\"Vietnamese\",\"code\":\"vi\"}]"));				
			// The built-in list serves only when the key is missing; any failure is logged and the
			// language maps stay as they were before the call that threw.
			parseTranslationLanguages(translationLanguages);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final JSONObject errorObject = JsonUtils.optJSONObject(jsonConfig, "error", null);
		if (errorObject != null) {
			// The parsed error is passed to the callback as well as kept for the `RETURN_ERROR`
			// result.
			error = new MXMConfigError(errorObject);
			
			callback.setConfigError(error);
		}

		// Error codes 1004 and 1001 skip the whole trial block, so the stored trial flag and the
		// grace-period state stay as they were.
		if(error != null && (error.isErrorCode1004() || error.isErrorCode1001())){
			// the receipt could not be validated online, so the received trial value is not applied
			AppLogger.debug("MXMConfig", "There's an error validating online receipt (unknown or timeout). Ignoring this trial value");
		} else {
			// The state before the update is captured here, because each branch below depends on
			// how the flag changes.
			boolean isTrialOver = isTrialOver();
			// A response without "trial" is treated as trial active.
			if(!jsonConfig.has("trial"))
				jsonConfig.put("trial", true);
			readBoolean("trial", jsonConfig);
			
			// Trial over before but active now: each such change counts toward the grace period.
			// While the grace period lasts, the trial flag is forced back to over, and the
			// callback logs out whenever the count has just risen.
			if(isTrialOver && !isTrialOver()) {
				boolean justStarted = updateGracePeriod();
				// The grace period lasts while less than 24 hours have passed since the first
				// counted event and the count is at most 5. A count rising to 6 ends it.
				if(isInGracePeriod()) {
					jsonConfig.put("trial", false);
					readBoolean("trial", jsonConfig);
					if(justStarted) {
						callback.logout();
					}
				}
				callback.refreshUser();
			} else if(!isTrialOver && isTrialOver()) {
				// trial is over now, reset grace period.
				resetGracePeriod();
				callback.clearCache();
			} else {
				resetGracePeriod();
			}
			
			// Repeats the check of the branch above; the session is marked dirty only when the
			// trial has just ended in this call.
			if (!isTrialOver && isTrialOver()) {
				callback.markDirty();
			}
			
			// Runs after any grace-period override, so it reads the final flag.
			if ((Boolean) configValues.get("trial")) {
				callback.clearSession2();
			}
		}
		
		try {
			if (jsonConfig.has("appstore_products")) {
				JSONArray genres = jsonConfig.getJSONArray("appstore_products");
				// Passes the array straight to the callback; a type error is logged and the
				// remaining steps still run.
				callback.setGenres(genres);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// A fresh error object; its sub-code is set to 1 only when "active_products" is
			// missing, and it is what `RETURN_CONFIG_ERROR` returns.
			configError = new MXMConfigError();
			
			if (jsonConfig.has("active_products")) {
				// The login state is read before `setCountries`, so the session is marked dirty
				// only when the user was logged out both before and after the products were
				// applied.
				final boolean dirty = !callback.isLoggedIn();
				
				JSONArray countries = jsonConfig.getJSONArray("active_products");
				callback.setCountries(countries);
				
				if (dirty && !callback.isLoggedIn()) {
					callback.markDirty();
				}
			} else {
				configError.setSubCode(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
								
		// The ad settings are read here, after the trial handling; an omitted key keeps its
		// previous value.
		readString("banner_sdk_current", jsonConfig);
		readInt("interstitial_search_start_count", jsonConfig);
		readBoolean("banner_refresh_enabled", jsonConfig);
		readBoolean("banner_only_native", jsonConfig);
		readStringList("banner_interstitial_positions", jsonConfig);
		readBoolean("mopub_Campaign_Enabled", jsonConfig);
		readString("mopub_MNC", jsonConfig);
		readBoolean("mxm_nativeads_enabled", jsonConfig);
		readInt("mxm_nativeads_timeout", jsonConfig);
		readInt("mxm_nativeads_bubble_bouncedelay", jsonConfig);
		readStringList("notification_hub_tag_list", jsonConfig);
		
		// Unlike the `readX` calls, a missing lockscreen key resets to its default (true, and
		// false below) instead of keeping the previous value.
		if(jsonConfig.has("lockscreen_enabled")) {
			readBoolean("lockscreen_enabled", jsonConfig);
		} else {
			configValues.put("lockscreen_enabled", true);
		}
		if(jsonConfig.has("lockscreen_use_external_app")) {
			readBoolean("lockscreen_use_external_app", jsonConfig);
		} else {
			configValues.put("lockscreen_use_external_app", false);
		}
		
		// The table cannot hold null, but the key may be absent, so the guard keeps the unboxing
		// from throwing.
		Boolean remembered = (Boolean)configValues.get("mxm_enable_google_analytics");
		if(remembered == null) {
			remembered = false;
		}
		
		// The tracking-enabled state passed to the callback comes from the
		// "mxm_enable_google_analytics" key.
		callback.setTrackingEnabled(remembered);
		callback.setLastSyncTime(getLyricsReliableTimestamp());
		
		// Any `returnParam` other than the three constants also returns null.
		if(returnParam == RETURN_NONE) {
			return null;
		} else if(returnParam == RETURN_ERROR) {
			return error;
		} else if(returnParam == RETURN_CONFIG_ERROR) {
			return configError;
		}
		
		return null;
	}
	
	/**
	 * Clears both maps before filling them, so the result reflects only this array. An array with
	 * no parsable entries leaves both lookups empty. A language without a code or an ISO3 code
	 * goes only into the map for the value it has, and a repeated code replaces the earlier
	 * language.
	 */
	private static void parseTranslationLanguages(final JSONArray translationLanguages) throws Exception {
		languagesByCode.clear();
		languagesByName.clear();
		for (int i = 0; i < translationLanguages.length(); i++) {
			try {
				final Language lang = new Language(translationLanguages.getJSONObject(i));
				
				if (lang.getCode() != null) {
					languagesByCode.put(lang.getCode(), lang);
				}
				if (lang.getIso3Code() != null) {
					languagesByName.put(lang.getIso3Code(), lang);
				}
			} catch (Exception e) {
				AppLogger.warnWithThrowable("MXMConfig", "problem parsing translation languages", e);
			}
		}
	}
	
	/**
	 * A missing or null key leaves the stored list unchanged. An empty array stores an empty list,
	 * and a non-array value throws `JSONException`.
	 */
	private static void readStringList(final String key, JSONObject json) throws JSONException {
		final ArrayList<String> stringList = new ArrayList<String>();
		
		if (!json.isNull(key)) {
			final JSONArray array = json.getJSONArray(key);

			for (int i=0; i<array.length(); i++) {
				stringList.add(array.getString(i));
			}
			
			configValues.put(key, stringList);
		}
	}
	
	/**
	 * The readers share one rule: absent or JSON-null keys are skipped, and a value that cannot be
	 * converted throws `JSONException`. For example, "abc" fails `getInt`.
	 */
	private static void readInt(String key, JSONObject json) throws JSONException {
		if (!json.isNull(key)) {
			configValues.put(key, json.getInt(key));
		}
	}
	
	private static void readBoolean(String key, JSONObject json) throws JSONException {
		if (!json.isNull(key)) {
			configValues.put(key, json.getBoolean(key));
		}
	}
	
	private static void readString(String key, JSONObject json) throws JSONException {
		if (!json.isNull(key)) {
			configValues.put(key, json.getString(key));
		}
	}
	
	private static void readLong(String key, JSONObject json) throws JSONException {
		if (!json.isNull(key)) {
			configValues.put(key, json.getLong(key));
		}
	}
	
	/**
	 * Returns false and loads nothing when no configuration was saved. Otherwise it copies every
	 * saved key into the table, restores the services and language lists, and returns true. Keys
	 * not yet saved stay missing for `loadDefaults` to fill.
	 */
	private static boolean loadFromPrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", getPrefsMode());
		
		// Both `saveConfig` and `saveToken` write "user_token", so its absence means this
		// preference file was never written.
		if (!prefs.contains("user_token")) {
			return false;
		}
		
		// Each `loadX` copies a value only if the key exists, and the getter's type must match the
		// type written by `saveConfig`.
		loadInt("finger_version", prefs);
		loadInt("finger_total_count", prefs);
		loadInt("finger_total_success_count", prefs);
		loadInt("finger_day_count", prefs);
		loadInt("finger_month_count", prefs);
		loadLong("finger_last_day_update", prefs);
		loadLong("finger_last_month_update", prefs);
		loadInt("finger_total_max", prefs);
		loadInt("finger_day_max", prefs);
		loadInt("finger_month_max", prefs);
		loadBoolean("settings_enable_scrobbling", prefs);
		loadBoolean("settings_pause_music_on_fingerprint", prefs);
		loadBoolean("settings_widget_automatic_fingerprint", prefs);
		loadString("user_token", prefs);
		loadBoolean("mxm_blbl_enable_hideshow", prefs);
		loadString("mxm_gplus_token", prefs);
		loadString("mxm_facebook_token", prefs);
		loadLong("mxm_facebook_token_expires", prefs);
		loadString("mxm_twitter_token", prefs);
		loadLong("mxm_twitter_token_expires", prefs);
		loadString("mxm_twitter_token_secret", prefs);
		loadString("mxm_foursquare_token", prefs);
		loadString("mxm_tumblr_token_secret", prefs);
		loadString("mxm_tumblr_verifier", prefs);
		loadBoolean("mxm_force_login_screen", prefs);
		loadInt("mxm_sync_fav_max_list", prefs);
		loadInt("mxm_sync_finger_max_list", prefs);
		loadInt("mxm_fav_limit_force_login", prefs);
		loadBoolean("mxm_save_pcm", prefs);
		loadInt("mxm_api_min_confidence", prefs);
		loadInt("gracenoteUpdateTime", prefs);
		loadBoolean("local_notification", prefs);
		loadString("local_notification_message", prefs);
		loadBoolean("mxm_enable_crashlytics", prefs);
		loadBoolean("mxm_enable_hockeyapp", prefs);
		loadBoolean("mxm_enable_google_analytics", prefs);
		loadBoolean("mxm_enable_pre_recording", prefs);
		loadLong("mxm_lyrics_reliable_timestamp", prefs);
		loadBoolean("enableMicSerial", prefs);
		loadBoolean("enable_search_as_you_type", prefs);
		loadString("cluster", prefs);
		loadStringList("packages", prefs);
		loadBoolean("mxm_youtube_enabled", prefs);
		loadString("mxm_youtube_apikey", prefs);
		loadBoolean("mxm_youtube_ads_hack", prefs);
		loadInt("interstitial_search_start_count", prefs);
		loadString("banner_sdk_current", prefs);
		loadBoolean("banner_refresh_enabled", prefs);
		loadBoolean("banner_only_native", prefs);
		loadStringList("banner_interstitial_positions", prefs);
		loadBoolean("mopub_Campaign_Enabled", prefs);
		loadString("mopub_MNC", prefs);
		loadBoolean("mxm_nativeads_enabled", prefs);
		loadInt("mxm_nativeads_timeout", prefs);
		loadInt("mxm_nativeads_bubble_bouncedelay", prefs);
		loadBoolean("inAppPurchaseEnabled", prefs);
		loadBoolean("inAppPurchaseInviteEnabled", prefs);
		loadLong("inAppPurchaseTime", prefs);
		loadLong("inAppPurchaseInviteTime", prefs);
		loadLong("inAppPurchaseReminderTime", prefs);
		loadInt("inAppPurchaseInviteFriends", prefs);
		loadBoolean("trial", prefs);
		loadString("tracking_url", prefs);
		loadLong("floating_session_timeout", prefs);
		loadBoolean("ultron_default_enabled", prefs);	
		loadString("ultron_video_tutorial_id", prefs);
		loadBoolean("can_skip_login", prefs);
		loadBoolean("mxm_mediation_enabled", prefs);
		loadInt("translation_threshold", prefs);
		loadString("config_name", prefs);
		
		// Rebuilds each saved service from its JSON string; an unparsable entry is logged and
		// skipped.
		final Set<String> serviceListPrefSet = prefs.getStringSet("service_list", new HashSet<String>());
		
		for (String serviceJson : serviceListPrefSet) {
			try {
				registerService(new MXMApiService(new JSONObject(serviceJson)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Runs after the saved services are restored, so only service types missing from storage
		// get the built-in instances.
		ensureDefaultServices();
		
		// These two keys come last; `saveConfig` writes them as longs in milliseconds.
		loadLong("tracking_all_delay", prefs);
		loadLong("tracking_all_cache_ttl", prefs);
		
		final String defaultTranslationLanguages = "[{\"en_name\":\"Afrikaans\",\"code\":\"af\"},{\"en_name\":\"Albanian\",\"code\":\"sq\"},{\"en_name\":\"Arabic\",\"code\":\"ar\"},{\"en_name\":\"Armenian\",\"code\":\"hy\"},{\"en_name\":\"Azerbaijani\",\"code\":\"az\"},{\"en_name\":\"Bengali\",\"code\":\"bn\"},{\"en_name\":\"Bosnian\",\"code\":\"bs\"},{\"en_name\":\"Bulgarian\",\"code\":\"bg\"},{\"en_name\":\"Chinese (Simplified)\",\"code\":\"zh\"},{\"en_name\":\"Chinese (Traditional)\",\"code\":\"z1\"},{\"en_name\":\"Chinese-Romaji\",\"code\":\"rz\"},{\"en_name\":\"Croatian\",\"code\":\"hr\"},{\"en_name\":\"Czech\",\"code\":\"cs\"},{\"en_name\":\"Danish\",\"code\":\"da\"},{\"en_name\":\"Dutch\",\"code\":\"nl\"},{\"en_name\":\"English\",\"code\":\"en\"},{\"en_name\":\"Estonian\",\"code\":\"et\"},{\"en_name\":\"Filipino\",\"code\":\"f1\"},{\"en_name\":\"Finnish\",\"code\":\"fi\"},{\"en_name\":\"French\",\"code\":\"fr\"},{\"en_name\":\"Georgian\",\"code\":\"ka\"},{\"en_name\":\"German\",\"code\":\"de\"},{\"en_name\":\"Greek\",\"code\":\"el\"},{\"en_name\":\"Haitian Creole\",\"code\":\"ht\"},{\"en_name\":\"Hebrew\",\"code\":\"he\"},{\"en_name\":\"Hindi\",\"code\":\"hi\"},{\"en_name\":\"Hungarian\",\"code\":\"hu\"},{\"en_name\":\"Icelandic\",\"code\":\"is\"},{\"en_name\":\"Indonesian\",\"code\":\"id\"},{\"en_name\":\"Italian\",\"code\":\"it\"},{\"en_name\":\"Japanese\",\"code\":\"ja\"},{\"en_name\":\"Japanese-romaji\",\"code\":\"rj\"},{\"en_name\":\"Kazakh\",\"code\":\"kk\"},{\"en_name\":\"Korean\",\"code\":\"ko\"},{\"en_name\":\"Korean-romaji\",\"original_name\":\"Korean romanji\",\"code\":\"rk\"},{\"en_name\":\"Kirghiz\",\"code\":\"ky\"},{\"en_name\":\"Lao\",\"code\":\"lo\"},{\"en_name\":\"Latvian\",\"code\":\"lv\"},{\"en_name\":\"Lithuanian\",\"code\":\"lt\"},{\"en_name\":\"Macedonian\",\"code\":\"mk\"},{\"en_name\":\"Malay\",\"code\":\"ms\"},{\"en_name\":\"Mongolian\",\"code\":\"mn\"},{\"en_name\":\"Nepali\",\"code\":\"ne\"},{\"en_name\":\"Norwegian\",\"code\":\"no\"},{\"en_name\":\"Persian\",\"code\":\"fa\"},{\"en_name\":\"Polish\",\"code\":\"pl\"},{\"en_name\":\"Portuguese\",\"code\":\"pt\"},{\"en_name\":\"Panjabi\",\"code\":\"pa\"},{\"en_name\":\"Romanian\",\"code\":\"ro\"},{\"en_name\":\"Russian\",\"code\":\"ru\"},{\"en_name\":\"Serbian\",\"code\":\"sr\"},{\"en_name\":\"Slovak\",\"code\":\"sk\"},{\"en_name\":\"Slovenian\",\"code\":\"sl\"},{\"en_name\":\"Spanish\",\"code\":\"es\"},{\"en_name\":\"Swedish\",\"code\":\"sv\"},{\"en_name\":\"Thai\",\"code\":\"th\"},{\"en_name\":\"Turkish\",\"code\":\"tr\"},{\"en_name\":\"Ukrainian\",\"code\":\"uk\"},{\"en_name\":\"Uzbek\",\"code\":\"uz\"},{\"en_name\":\"Vietnamese\",\"code\":\"vi\"}]";
		
		try {
			loadString("translation_languages", prefs);
			// A saved language list is used when present, and the built-in list otherwise; a parse
			// failure is logged and leaves the maps unchanged.
			final JSONArray translationLanguages = new JSONArray(prefs.getString("translation_languages", defaultTranslationLanguages));
			parseTranslationLanguages(translationLanguages);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// On HONEYCOMB and later an unsaved tag list stays missing; on older API levels it becomes
		// an empty list.
		loadStringList("notification_hub_tag_list", prefs);
		
		loadBoolean("lockscreen_enabled", prefs);
		loadBoolean("lockscreen_use_external_app", prefs);
		
		return true;
	}
	
	
	/**
	 * Registers a built-in instance for each of seven service types that has no entry yet;
	 * existing services are never replaced.
	 */
	private static void ensureDefaultServices() {
		if (!services.containsKey(ServiceType.GRACENOTE.getServiceName())) {
			registerService(MXMApiService.createGracenote());
		}
		
		if (!services.containsKey(ServiceType.LOCAL_CACHE.getServiceName())) {
			registerService(MXMApiService.createLocalCache());
		}
		
		if (!services.containsKey(ServiceType.BUBBLESERVER.getServiceName())) {
			registerService(MXMApiService.createBubbleServer());
		}
		
		if (!services.containsKey(ServiceType.APPADS.getServiceName())) {
			registerService(MXMApiService.createAppAds());
		}
		
		if (!services.containsKey(ServiceType.TRACK_ACTIONS.getServiceName())) {
			registerService(MXMApiService.createTrackActions());
		}
		
		if (!services.containsKey(ServiceType.MXM_EVENTS.getServiceName())) {
			registerService(MXMApiService.createEvents());
		}
		
		if (!services.containsKey(ServiceType.LOCKSCREEN.getServiceName())) {
			registerService(MXMApiService.createLockscreen());
		}
	}
	
	/**
	 * From HONEYCOMB on, lists are read as a string set, which loses the saved order and repeated
	 * entries. Below that, the list is rebuilt from a count key and numbered keys, and is stored
	 * even when empty.
	 */
	@SuppressLint("NewApi")
	private static void loadStringList(String key, SharedPreferences prefs) {
		if (AndroidUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			if (prefs.contains(key)) {
				final ArrayList<String > stringList = new ArrayList<String>(prefs.getStringSet(key, new HashSet<String>(0)));
				configValues.put(key, stringList);
			}
		} else {
			// The old format stores the size under "<key>.StringSet.COUNT" and the items under
			// "<key>.0", "<key>.1" and so on, matching `writeStringList`.
			int count = prefs.getInt(key + ".StringSet.COUNT", 0);
			final ArrayList<String> stringList = new ArrayList<String>(count);
			
			if (count > 0) {
				for (int i=0; i<count; i++) {
					String str = prefs.getString(key + "." + i, null);
					
					// Empty or missing entries are skipped, so a saved [""] reads back as an empty
					// list.
					if (!TextUtils.isEmpty(str)) {
						stringList.add(str);
					}
				}
			}
			
			configValues.put(key, stringList);
		}
	}
	
	/**
	 * The getters' defaults are never used, because the `contains` check comes first; a saved
	 * value of another type makes the getter throw `ClassCastException`.
	 */
	private static void loadInt(String key, SharedPreferences prefs) {
		if (prefs.contains(key)) {
			configValues.put(key, prefs.getInt(key, 0));
		}
	}
	
	private static void loadLong(String key, SharedPreferences prefs) {
		if (prefs.contains(key)) {
			configValues.put(key, prefs.getLong(key, 0L));
		}
	}
	
	private static void loadBoolean(String key, SharedPreferences prefs) {
		if (prefs.contains(key)) {
			configValues.put(key, prefs.getBoolean(key, false));
		}
	}
	
	private static void loadString(String key, SharedPreferences prefs) {
		if (prefs.contains(key)) {
			configValues.put(key, prefs.getString(key, ""));
		}
	}
	
	/**
	 * Writes a list in the same two formats that `loadStringList` reads; a null list writes
	 * nothing, so the saved value stays. A set keeps no order or repeats, so ["a","a","b"] reads
	 * back as two items. The old format writes the count and then one key per item; items past the
	 * new count are left in place but are not read.
	 */
	@SuppressLint("NewApi")
	private static Editor writeStringList(Editor editor, String key, ArrayList<String> strList) {
		if (strList == null) {
			return editor;
		}
		
		if (AndroidUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			return editor.putStringSet(key, new HashSet<String>(strList));
		} else {
			// write count
			editor.putInt(key + ".StringSet.COUNT", strList.size());
			
			// write actual strings
			for (int i=0; i<strList.size(); i++) {
				editor.putString(key + "." + i, strList.get(i));
			}
			
			return editor;
		}
	}
	
	/**
	 * Reads a list in either storage format without changing the table; the old format skips
	 * missing entries, but unlike `loadStringList` it keeps empty strings.
	 */
	@SuppressLint("NewApi")
	private static Set<String> readStringSet(SharedPreferences prefs, String key) {
		if(AndroidUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			return prefs.getStringSet(key, new HashSet<String>());
		} else {
			// read count
			int count = prefs.getInt(key + ".StringSet.COUNT", 0);
			
			// read actual strings
			final Set<String> set = new HashSet<String>();
			
			for (int i=0; i<count; i++) {
				String str = prefs.getString(key + "." + i, null);
				
				if (str != null) {
					set.add(str);
				}
			}
			
			return set;
		}
	}
	
	/**
	 * Persists the token alone with a synchronous `commit`, so it is on disk before the rest of
	 * the response is applied; the boolean result is only logged.
	 */
	public static void saveToken() {
		AppLogger.debug("MXMConfig", "saveToken STARTED");
		Editor editor = appContext.getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", getPrefsMode()).edit();
		editor.putString("user_token", (String) configValues.get("user_token"));
		boolean result = editor.commit();
		AppLogger.debug("MXMConfig", "["+result+"] saveToken ENDED");
	}
	
	public static void saveConfig() {
		// Uses the same class monitor as the synchronized `loadConfig`, so a save cannot
		// interleave with a load or another save.
		synchronized (ConfigManager.class) {
			AppLogger.debug("MXMConfig", "saveConfig STARTED");
			Editor editor = appContext.getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", getPrefsMode()).edit();
			// Unchecked keys rely on `loadDefaults` having set them; if one is missing, unboxing
			// null for `putInt`, `putLong` or `putBoolean` throws `NullPointerException` and
			// nothing is committed.
			editor.putInt("finger_version", (Integer) configValues.get("finger_version"));
			editor.putInt("finger_total_count", (Integer) configValues.get("finger_total_count"));
			editor.putInt("finger_total_success_count", (Integer) configValues.get("finger_total_success_count"));
			editor.putInt("finger_day_count", (Integer) configValues.get("finger_day_count"));
			editor.putInt("finger_month_count", (Integer) configValues.get("finger_month_count"));
			editor.putLong("finger_last_day_update", (Long) configValues.get("finger_last_day_update"));
			editor.putLong("finger_last_month_update", (Long) configValues.get("finger_last_month_update"));
			editor.putInt("finger_total_max", (Integer) configValues.get("finger_total_max"));
			editor.putInt("finger_day_max", (Integer) configValues.get("finger_day_max"));
			editor.putInt("finger_month_max", (Integer) configValues.get("finger_month_max"));
			editor.putBoolean("settings_enable_scrobbling", (Boolean) configValues.get("settings_enable_scrobbling"));
			editor.putBoolean("settings_pause_music_on_fingerprint", (Boolean) configValues.get("settings_pause_music_on_fingerprint"));
			editor.putBoolean("settings_widget_automatic_fingerprint", (Boolean) configValues.get("settings_widget_automatic_fingerprint"));
			editor.putString("user_token", (String) configValues.get("user_token"));
			editor.putBoolean("mxm_blbl_enable_hideshow", (Boolean) configValues.get("mxm_blbl_enable_hideshow"));
			// For the checked keys, a missing value is also put back into the table, so a save
			// repairs the in-memory store as well as the file.
			Object obj = configValues.get("mxm_gplus_token");
			if (obj == null) {
				configValues.put("mxm_gplus_token", "");
				editor.putString("mxm_gplus_token", "");
			} else {
				editor.putString("mxm_gplus_token", (String) obj);
			}
			editor.putString("mxm_facebook_token", (String) configValues.get("mxm_facebook_token"));
			editor.putLong("mxm_facebook_token_expires", (Long) configValues.get("mxm_facebook_token_expires"));
			editor.putString("mxm_twitter_token", (String) configValues.get("mxm_twitter_token"));
			editor.putLong("mxm_twitter_token_expires", (Long) configValues.get("mxm_twitter_token_expires"));
			editor.putString("mxm_twitter_token_secret", (String) configValues.get("mxm_twitter_token_secret"));
			editor.putString("mxm_foursquare_token", (String) configValues.get("mxm_foursquare_token"));
			editor.putString("mxm_tumblr_token_secret", (String) configValues.get("mxm_tumblr_token_secret"));
			editor.putString("mxm_tumblr_verifier", (String) configValues.get("mxm_tumblr_verifier"));	
			editor.putBoolean("mxm_force_login_screen", (Boolean) configValues.get("mxm_force_login_screen"));
			editor.putInt("mxm_sync_fav_max_list", (Integer) configValues.get("mxm_sync_fav_max_list"));
			editor.putInt("mxm_sync_finger_max_list", (Integer) configValues.get("mxm_sync_finger_max_list"));
			editor.putInt("mxm_fav_limit_force_login", (Integer) configValues.get("mxm_fav_limit_force_login"));
			editor.putBoolean("mxm_save_pcm", (Boolean) configValues.get("mxm_save_pcm"));
			editor.putInt("mxm_api_min_confidence", (Integer) configValues.get("mxm_api_min_confidence"));
			editor.putString("cluster", (String) configValues.get("cluster"));			
			obj = configValues.get("gracenoteUpdateTime");
			if (obj == null) {
				configValues.put("gracenoteUpdateTime", 7);
				editor.putInt("gracenoteUpdateTime", 7);
			} else {
				editor.putInt("gracenoteUpdateTime", (Integer) obj);
			}			
			obj = configValues.get("local_notification");
			if (obj == null) {
				configValues.put("local_notification", true);
				editor.putBoolean("local_notification", true);
			} else {
				editor.putBoolean("local_notification", (Boolean) obj);
			}			
			obj = configValues.get("local_notification_message");
			if (obj == null) {
				configValues.put("local_notification_message", "");
				editor.putString("local_notification_message", "");
			} else {
				editor.putString("local_notification_message", (String) obj);
			}
			
			obj = configValues.get("mxm_enable_crashlytics");
			if (obj == null) {
				configValues.put("mxm_enable_crashlytics", true);
				editor.putBoolean("mxm_enable_crashlytics", true);
			} else {
				editor.putBoolean("mxm_enable_crashlytics", (Boolean) obj);
			}	
			
			obj = configValues.get("mxm_enable_hockeyapp");
			if (obj == null) {
				configValues.put("mxm_enable_hockeyapp", false);
				editor.putBoolean("mxm_enable_hockeyapp", false);
			} else {
				editor.putBoolean("mxm_enable_hockeyapp", (Boolean) obj);
			}				
			
			obj = configValues.get("mxm_enable_google_analytics");
			if (obj == null) {
				configValues.put("mxm_enable_google_analytics", false);
				editor.putBoolean("mxm_enable_google_analytics", false);
			} else {
				editor.putBoolean("mxm_enable_google_analytics", (Boolean) obj);
			}			
			
			obj = configValues.get("mxm_enable_pre_recording");
			if (obj == null) {
				configValues.put("mxm_enable_pre_recording", false);
				editor.putBoolean("mxm_enable_pre_recording", false);
			} else {
				editor.putBoolean("mxm_enable_pre_recording", (Boolean) obj);
			}	
			
			obj = configValues.get("mxm_lyrics_reliable_timestamp");
			if (obj == null) {
				configValues.put("mxm_lyrics_reliable_timestamp", (long)0);
				editor.putLong("mxm_lyrics_reliable_timestamp", (long)0);
			} else {
				editor.putLong("mxm_lyrics_reliable_timestamp", (Long) obj);
			}
			
			obj = configValues.get("enableMicSerial");
			if (obj == null) {
				configValues.put("enableMicSerial", true);
				editor.putBoolean("enableMicSerial", true);
			} else {
				editor.putBoolean("enableMicSerial", (Boolean) obj);
			}				
			
			obj = configValues.get("enable_search_as_you_type");
			if (obj == null) {
				configValues.put("enable_search_as_you_type", true);
				editor.putBoolean("enable_search_as_you_type", true);
			} else {
				editor.putBoolean("enable_search_as_you_type", (Boolean) obj);
			}	
			
			editor.putInt("interstitial_search_start_count", (Integer) configValues.get("interstitial_search_start_count"));
			editor.putString("banner_sdk_current", (String) configValues.get("banner_sdk_current"));
			editor.putBoolean("banner_refresh_enabled", (Boolean) configValues.get("banner_refresh_enabled"));
			editor.putBoolean("banner_only_native", (Boolean) configValues.get("banner_only_native"));
			// banner_interstitial_positions is an ArrayList, 
			// saved in the same way we save packages (which is an array too)
			editor = writeStringList(editor, "banner_interstitial_positions", (ArrayList<String>) configValues.get("banner_interstitial_positions"));
			
			editor.putBoolean("mopub_Campaign_Enabled", (Boolean) configValues.get("mopub_Campaign_Enabled"));
			editor.putString("mopub_MNC", (String) configValues.get("mopub_MNC"));			
			
			obj = configValues.get("mxm_nativeads_enabled");
			if (obj == null) {
				configValues.put("mxm_nativeads_enabled", true);
				editor.putBoolean("mxm_nativeads_enabled", (Boolean)configValues.get("mxm_nativeads_enabled"));
			} else {
				editor.putBoolean("mxm_nativeads_enabled", (Boolean)obj);
			}
			
			obj = configValues.get("mxm_nativeads_timeout");
			if (obj == null) {
				configValues.put("mxm_nativeads_timeout", 15);
				editor.putInt("mxm_nativeads_timeout", (Integer)configValues.get("mxm_nativeads_timeout"));
			} else {
				editor.putInt("mxm_nativeads_timeout", (Integer) obj);
			}
			
			obj = configValues.get("mxm_nativeads_bubble_bouncedelay");
			if (obj == null) {
				configValues.put("mxm_nativeads_bubble_bouncedelay", 5);
				editor.putInt("mxm_nativeads_bubble_bouncedelay", (Integer)configValues.get("mxm_nativeads_bubble_bouncedelay"));
			} else {
				editor.putInt("mxm_nativeads_bubble_bouncedelay", (Integer) obj);
			}
			
			editor.putBoolean("inAppPurchaseEnabled", (Boolean) configValues.get("inAppPurchaseEnabled"));
			editor.putBoolean("inAppPurchaseInviteEnabled", (Boolean) configValues.get("inAppPurchaseInviteEnabled"));
			editor.putLong("inAppPurchaseTime", (Long) configValues.get("inAppPurchaseTime"));
			editor.putLong("inAppPurchaseInviteTime", (Long) configValues.get("inAppPurchaseInviteTime"));
			editor.putLong("inAppPurchaseReminderTime", (Long) configValues.get("inAppPurchaseReminderTime"));
			editor.putInt("inAppPurchaseInviteFriends", (Integer) configValues.get("inAppPurchaseInviteFriends"));
			obj = configValues.get("trial");
			if (obj == null) {
				configValues.put("trial", true);
				editor.putBoolean("trial", true);
			} else {
				editor.putBoolean("trial", (Boolean) obj);
			}

			editor.putString("cluster", (String) configValues.get("cluster"));	
			// A missing list is restored with a copy of the default array, both in the table and
			// in the editor.
			obj = configValues.get("packages");
			if (obj == null) {
				putDefaultList("packages", defaultPackages);
				editor = writeStringList(editor, "packages", new ArrayList<String>(Arrays.asList(defaultPackages)));
			} else {
				editor = writeStringList(editor, "packages", (ArrayList<String>) obj);
			}
			
			obj = configValues.get("mxm_youtube_enabled");
			if (obj == null) {
				configValues.put("mxm_youtube_enabled", true);
				editor.putBoolean("mxm_youtube_enabled", (Boolean)configValues.get("mxm_youtube_enabled"));
			} else {
				editor.putBoolean("mxm_youtube_enabled", (Boolean)obj);
			}
			
			obj = configValues.get("mxm_youtube_apikey");
			if (obj == null) {
				configValues.put("mxm_youtube_apikey", "YOUR_YOUTUBE_API_KEY");
				editor.putString("mxm_youtube_apikey", (String)configValues.get("mxm_youtube_apikey"));
			} else {
				editor.putString("mxm_youtube_apikey", (String)obj);
			}
			
			obj = configValues.get("mxm_youtube_ads_hack");
			if (obj == null) {
				configValues.put("mxm_youtube_ads_hack", false);
				editor.putBoolean("mxm_youtube_ads_hack", (Boolean)configValues.get("mxm_youtube_ads_hack"));
			} else {
				editor.putBoolean("mxm_youtube_ads_hack", (Boolean)obj);
			}
			
			obj = configValues.get("tracking_url");
			if (obj == null) {
				configValues.put("tracking_url", "html");
				editor.putString("tracking_url", (String)configValues.get("tracking_url"));
			} else {
				editor.putString("tracking_url", (String) obj);
			}
			
			obj = configValues.get("floating_session_timeout");
			if (obj == null) {
				configValues.put("floating_session_timeout", (long) -1);
				editor.putLong("floating_session_timeout", (Long)configValues.get("floating_session_timeout"));
			} else {
				editor.putLong("floating_session_timeout", (Long) obj);
			}
			
			obj = configValues.get("ultron_default_enabled");
			if (obj == null) {
				configValues.put("ultron_default_enabled", false);
				editor.putBoolean("ultron_default_enabled", (Boolean)configValues.get("ultron_default_enabled"));
			} else {
				editor.putBoolean("ultron_default_enabled", (Boolean)obj);
			}
			
			obj = configValues.get("ultron_video_tutorial_id");
			if (obj == null) {
				configValues.put("ultron_video_tutorial_id", "6GWk6sK_u2k");
				editor.putString("ultron_video_tutorial_id", (String)configValues.get("ultron_video_tutorial_id"));
			} else {
				editor.putString("ultron_video_tutorial_id", (String)obj);
			}
			
			obj = configValues.get("can_skip_login");
			if (obj == null) {
				configValues.put("can_skip_login", true);
				editor.putBoolean("can_skip_login", (Boolean)configValues.get("can_skip_login"));
			} else {
				editor.putBoolean("can_skip_login", (Boolean)obj);
			}	
			
			obj = configValues.get("mxm_mediation_enabled");
			if (obj == null) {
				configValues.put("mxm_mediation_enabled", false);
				editor.putBoolean("mxm_mediation_enabled", (Boolean)configValues.get("mxm_mediation_enabled"));
			} else {
				editor.putBoolean("mxm_mediation_enabled", (Boolean)obj);
			}
			
			obj = configValues.get("translation_threshold");
			if (obj == null) {
				configValues.put("translation_threshold", 30);
				editor.putInt("translation_threshold", (Integer)configValues.get("translation_threshold"));
			} else {
				editor.putInt("translation_threshold", (Integer)obj);
			}
			
			obj = configValues.get("config_name");
			if (obj == null) {
				configValues.put("config_name", "unknown");
				editor.putString("config_name", (String)configValues.get("config_name"));
			} else {
				editor.putString("config_name", (String)obj);
			}
			
			// The whole saved set is replaced, so services no longer registered disappear from
			// storage; an empty JSON string from `toJsonString` is left out.
			final Set<String> serviceListPrefSet = new HashSet<String>();
			for (MXMApiService service : services.values()) {
				final String serviceJson = MXMApiService.toJsonString(service);
				
				if (!TextUtils.isEmpty(serviceJson)) {
					serviceListPrefSet.add(serviceJson);
				}
			}
			editor.putStringSet("service_list", serviceListPrefSet);
			
			obj = configValues.get("tracking_all_delay");
			if (obj == null) {
				configValues.put("tracking_all_delay", 0L);
				editor.putLong("tracking_all_delay", (Long)configValues.get("tracking_all_delay"));
			} else {
				editor.putLong("tracking_all_delay", (Long)obj);
			}
			
			obj = configValues.get("tracking_all_cache_ttl");
			if (obj == null) {
				configValues.put("tracking_all_cache_ttl", 0L);
				editor.putLong("tracking_all_cache_ttl", (Long)configValues.get("tracking_all_cache_ttl"));
			} else {
				editor.putLong("tracking_all_cache_ttl", (Long)obj);
			}
	
			// If no language list was received or loaded, the built-in list text is stored and
			// saved, so later loads read the same list back.
			obj = configValues.get("translation_languages");
			if (obj == null) {
				final String defaultTranslationLanguages = "[{\"en_name\":\"Afrikaans\",\"code\":\"af\"},{\"en_name\":\"Albanian\",\"code\":\"sq\"},{\"en_name\":\"Arabic\",\"code\":\"ar\"},{\"en_name\":\"Armenian\",\"code\":\"hy\"},{\"en_name\":\"Azerbaijani\",\"code\":\"az\"},{\"en_name\":\"Bengali\",\"code\":\"bn\"},{\"en_name\":\"Bosnian\",\"code\":\"bs\"},{\"en_name\":\"Bulgarian\",\"code\":\"bg\"},{\"en_name\":\"Chinese (Simplified)\",\"code\":\"zh\"},{\"en_name\":\"Chinese (Traditional)\",\"code\":\"z1\"},{\"en_name\":\"Chinese-Romaji\",\"code\":\"rz\"},{\"en_name\":\"Croatian\",\"code\":\"hr\"},{\"en_name\":\"Czech\",\"code\":\"cs\"},{\"en_name\":\"Danish\",\"code\":\"da\"},{\"en_name\":\"Dutch\",\"code\":\"nl\"},{\"en_name\":\"English\",\"code\":\"en\"},{\"en_name\":\"Estonian\",\"code\":\"et\"},{\"en_name\":\"Filipino\",\"code\":\"f1\"},{\"en_name\":\"Finnish\",\"code\":\"fi\"},{\"en_name\":\"French\",\"code\":\"fr\"},{\"en_name\":\"Georgian\",\"code\":\"ka\"},{\"en_name\":\"German\",\"code\":\"de\"},{\"en_name\":\"Greek\",\"code\":\"el\"},{\"en_name\":\"Haitian Creole\",\"code\":\"ht\"},{\"en_name\":\"Hebrew\",\"code\":\"he\"},{\"en_name\":\"Hindi\",\"code\":\"hi\"},{\"en_name\":\"Hungarian\",\"code\":\"hu\"},{\"en_name\":\"Icelandic\",\"code\":\"is\"},{\"en_name\":\"Indonesian\",\"code\":\"id\"},{\"en_name\":\"Italian\",\"code\":\"it\"},{\"en_name\":\"Japanese\",\"code\":\"ja\"},{\"en_name\":\"Japanese-romaji\",\"code\":\"rj\"},{\"en_name\":\"Kazakh\",\"code\":\"kk\"},{\"en_name\":\"Korean\",\"code\":\"ko\"},{\"en_name\":\"Korean-romaji\",\"original_name\":\"Korean romanji\",\"code\":\"rk\"},{\"en_name\":\"Kirghiz\",\"code\":\"ky\"},{\"en_name\":\"Lao\",\"code\":\"lo\"},{\"en_name\":\"Latvian\",\"code\":\"lv\"},{\"en_name\":\"Lithuanian\",\"code\":\"lt\"},{\"en_name\":\"Macedonian\",\"code\":\"mk\"},{\"en_name\":\"Malay\",\"code\":\"ms\"},{\"en_name\":\"Mongolian\",\"code\":\"mn\"},{\"en_name\":\"Nepali\",\"code\":\"ne\"},{\"en_name\":\"Norwegian\",\"code\":\"no\"},{\"en_name\":\"Persian\",\"code\":\"fa\"},{\"en_name\":\"Polish\",\"code\":\"pl\"},{\"en_name\":\"Portuguese\",\"code\":\"pt\"},{\"en_name\":\"Panjabi\",\"code\":\"pa\"},{\"en_name\":\"Romanian\",\"code\":\"ro\"},{\"en_name\":\"Russian\",\"code\":\"ru\"},{\"en_name\":\"Serbian\",\"code\":\"sr\"},{\"en_name\":\"Slovak\",\"code\":\"sk\"},{\"en_name\":\"Slovenian\",\"code\":\"sl\"},{\"en_name\":\"Spanish\",\"code\":\"es\"},{\"en_name\":\"Swedish\",\"code\":\"sv\"},{\"en_name\":\"Thai\",\"code\":\"th\"},{\"en_name\":\"Turkish\",\"code\":\"tr\"},{\"en_name\":\"Ukrainian\",\"code\":\"uk\"},{\"en_name\":\"Uzbek\",\"code\":\"uz\"},{\"en_name\":\"Vietnamese\",\"code\":\"vi\"}]";
				
				configValues.put("translation_languages", defaultTranslationLanguages);
				editor.putString("translation_languages", (String)configValues.get("translation_languages"));
			} else {
				editor.putString("translation_languages", (String)obj);
			}
			
			obj = configValues.get("notification_hub_tag_list");
			if (obj == null) {
				putDefaultList("notification_hub_tag_list", defaultNotificationTags);
				editor = writeStringList(editor, "notification_hub_tag_list", new ArrayList<String>(Arrays.asList(defaultNotificationTags)));
			} else {
				editor = writeStringList(editor, "notification_hub_tag_list", (ArrayList<String>) obj);
			}
			
			obj = configValues.get("lockscreen_enabled");
			if (obj == null) {
				configValues.put("lockscreen_enabled", true);
				editor.putBoolean("lockscreen_enabled", (Boolean)configValues.get("lockscreen_enabled"));
			} else {
				editor.putBoolean("lockscreen_enabled", (Boolean)obj);
			}
			
			obj = configValues.get("lockscreen_use_external_app");
			if (obj == null) {
				configValues.put("lockscreen_use_external_app", false);
				editor.putBoolean("lockscreen_use_external_app", (Boolean)configValues.get("lockscreen_use_external_app"));
			} else {
				editor.putBoolean("lockscreen_use_external_app", (Boolean)obj);
			}
			
			// A synchronous `commit`; its result is only logged, and the table keeps its values
			// even if the write fails.
			boolean result = editor.commit();
			AppLogger.debug("MXMConfig", "["+result+"] saveConfig ENDED");
		}
	}
	
	/**
	 * Compares year, month and day-of-month of the stored time with the current time in the
	 * default calendar; any difference counts as a new day.
	 */
	private static boolean isSameDay(final Calendar cal) {
		final Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(new Date(System.currentTimeMillis()));
		return (
				(currentCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) &&
				(currentCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) &&
				(currentCal.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH))				
		);
	}
	
	/**
	 * Year and month must both match, so the same month of another year counts as a new month.
	 */
	private static boolean isSameMonth(final Calendar cal) {
		final Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(new Date(System.currentTimeMillis()));
		return (
				(currentCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) &&
				(currentCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
		);
	}
	
	/**
	 * Returns "" for a null context; otherwise it picks one entry of the string-array resource at
	 * random.
	 */
	public static String getRandomStringItem(Context context, int srcID) {
		if(context == null)
			return "";

		final ArrayList<String> items = new ArrayList<String>();
		Collections.addAll(items, context.getResources().getStringArray(srcID));	

		return pickRandom(items);
	}

	private static String pickRandom(ArrayList<String> listItems) {
		final Random randomGenerator = new Random();
		// `nextInt(size)` gives an index in [0, size); an empty resource array makes it throw
		// `IllegalArgumentException`.
		return listItems.get(randomGenerator.nextInt(listItems.size()));
	}

	/**
	 * The flag is stored as "trial is active", so this returns its negation; unboxing throws
	 * `NullPointerException` if the key was never set.
	 */
	public static boolean isTrialOver() {
		return !(Boolean) getValue("trial");
	}
	
	/**
	 * Records the first event time when none is saved, then raises the count by one if more than
	 * one hour has passed since the last counted event. Returns whether it raised the count. On
	 * the first call the saved last event is 0, so the count goes to 1 and this returns true; a
	 * second call 30 minutes later returns false.
	 */
	private static boolean updateGracePeriod() {
		AppLogger.debug("MXMConfig", "Updating GracePeriod...");
		final long curTs = System.currentTimeMillis();
		
		if(getGracePeriodFirstEvent() == 0) {
			saveGracePeriodFirstEvent(curTs);
		}
		
		// the grace period count only grows if more than one hour passed since the last counted event
		final int deltaTs = 1000 * 60 * 60;
		if(curTs - getGracePeriodLastEvent() > deltaTs) {
			final int curGP = getGracePeriodCount();
			final int newGP = curGP + 1;
			saveGracePeriod(newGP, curTs);
			AppLogger.debug("MXMConfig", "GracePeriod is now " + newGP);
			return true;
		}
		return false;
	}
	
	/**
	 * The first event time 0 (after a reset) gives 0 + DAY, which is far below the current time,
	 * so no grace period is reported until `updateGracePeriod` records a first event.
	 */
	private static boolean isInGracePeriod() {
		// within 24 hours of the first event and with a count of at most 5
		final long curTs = System.currentTimeMillis();
		final long gracePeriodFirstEvent = getGracePeriodFirstEvent();
		final int DAY = 1000 * 60 * 60 * 24;
		
		// Example: first event at T with count 3 → in grace until T+24h; the same time with count
		// 6 → not in grace.
		if (gracePeriodFirstEvent + DAY > curTs && getGracePeriodCount() <= 5){
			AppLogger.debug("MXMConfig", "IS GracePeriod");
			return true;
		} else {
			AppLogger.debug("MXMConfig", "NOT in GracePeriod");
			return false;
		}
	}
	
	/**
	 * Grace-period state lives in its own preference file, so `saveConfig` and `loadFromPrefs`
	 * never touch it.
	 */
	private static void saveGracePeriod(int grace_period, long last_event) {
		final Editor editor = appContext.getSharedPreferences("MXMConfig.MXM_CONFIG_GRACE_PERIOD_SHARED_PREFERENCES", getPrefsMode()).edit();
		editor.putInt("grace_period", grace_period);
		editor.putLong("grace_period_last_event_timestamp", last_event);
		editor.commit();
	}
	
	private static void saveGracePeriodFirstEvent(long first_event) {
		final Editor editor = appContext.getSharedPreferences("MXMConfig.MXM_CONFIG_GRACE_PERIOD_SHARED_PREFERENCES", getPrefsMode()).edit();
		editor.putLong("grace_period_first_event_timestamp", first_event);
		editor.commit();
	}
	
	/**
	 * Zeroes the count and both timestamps; the next `updateGracePeriod` starts a new period from
	 * the current time.
	 */
	private static void resetGracePeriod() {
		AppLogger.debug("MXMConfig", "Resetting GracePeriod");
		saveGracePeriod(0, 0);
		saveGracePeriodFirstEvent(0);
	}
	
	/**
	 * The getters return 0 when nothing is stored, which the grace-period methods treat as no
	 * period started.
	 */
	private static int getGracePeriodCount() {
		final SharedPreferences prefs = appContext.getSharedPreferences("MXMConfig.MXM_CONFIG_GRACE_PERIOD_SHARED_PREFERENCES", getPrefsMode());
		return prefs.getInt("grace_period", 0);
	}
	
	private static long getGracePeriodLastEvent() {
		final SharedPreferences prefs = appContext.getSharedPreferences("MXMConfig.MXM_CONFIG_GRACE_PERIOD_SHARED_PREFERENCES", getPrefsMode());
		return prefs.getLong("grace_period_last_event_timestamp", 0);
	}
	
	private static long getGracePeriodFirstEvent() {
		final SharedPreferences prefs = appContext.getSharedPreferences("MXMConfig.MXM_CONFIG_GRACE_PERIOD_SHARED_PREFERENCES", getPrefsMode());
		return prefs.getLong("grace_period_first_event_timestamp", 0);
	}
	
	/**
	 * Unboxes the stored `Long`; throws `NullPointerException` if the key was never set.
	 */
	public static long getLyricsReliableTimestamp() {
		return (Long)getValue("mxm_lyrics_reliable_timestamp");
	}
	
	/**
	 * Returns the stored flag, or true when it is missing or of another type; the exception is
	 * printed, not rethrown.
	 */
	public static boolean isSearchAsYouTypeEnabled() {
		try {
			return (Boolean)getValue("enable_search_as_you_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Returns -1 when the value is missing or not a `Long`, matching the default in
	 * `loadDefaults`.
	 */
	public static long getFloatingSessionTimeout() {
		try {
			return (Long)getValue("floating_session_timeout");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Returns the millisecond delay taken from the ALL tracking entry for any argument, or 0 when
	 * the key is missing or not a `Long`.
	 */
	public static long getTrackingDelay(TrackingContext action) {		
		try {
			return (Long)getValue("tracking_all_delay");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Returns the millisecond TTL taken from the ALL tracking entry for any argument, or 0 on
	 * failure, like `getTrackingDelay`.
	 */
	public static long getTrackingCacheTtl(TrackingContext action) {
		try {
			return (Long)getValue("tracking_all_cache_ttl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Returns false when the flag is missing or of another type.
	 */
	public static boolean isMediationEnabled() {
		try {
			return (Boolean)getValue("mxm_mediation_enabled");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * True only for a non-empty token; a missing key gives null, which `isEmpty` also treats as
	 * empty.
	 */
	public static boolean hasUserToken() {
		return !TextUtils.isEmpty((String) getValue("user_token"));
	}
	
	/**
	 * The intent is limited to this app's package, so only receivers inside the app get the
	 * "actionconfigchanged" action.
	 */
	public static void sendConfigChangedBroadcast() {
		final Intent intentConfigChanged = new Intent("actionconfigchanged");
		intentConfigChanged.setPackage(appContext.getPackageName());
		appContext.sendBroadcast(intentConfigChanged);
	}
	
	/**
	 * Every preference file in this class is opened with this mode.
	 */
	public static int getPrefsMode() {
		return PrefsMode.getMode();
	}
	
	/**
	 * Returns null when "cluster" was never set.
	 */
	public static String getCluster() {
		return (String) getValue("cluster");
	}
	
	/**
	 * Reads the saved tags from storage, not from the table, so changes not yet saved are not
	 * returned; the order is that of a `HashSet`.
	 */
	public static ArrayList<String> getNotificationTags() {
		final Set<String> stringSet = readStringSet(appContext.getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", getPrefsMode()), 
				"notification_hub_tag_list");
		
		return new ArrayList<String>(stringSet);
	}
	
	public static String getUserToken() {
		return (String) getValue("user_token");
	}
	
	/**
	 * True only when a music-ID service was chosen and it has file identification available.
	 */
	public static boolean hasMusicIdService() {		
		final MXMApiService service = getBestMusicIdService();
		
		return service != null && service.isFileIdAvailable();
	}
	
	/**
	 * With no music-ID service, identification counts as optional.
	 */
	public static boolean isMusicIdOptional() {
		final MXMApiService service = getBestMusicIdService();
		
		return service == null || service.isFileIdOptional();
	}
	
	/**
	 * True only when a music-ID service was chosen and its music ID is enabled.
	 */
	public static boolean isBestMusicIdAvailable() {
		final MXMApiService service = getBestMusicIdService();
		
		return service != null && service.isMusicIdEnabled();
	}
	
	/**
	 * Without a LOCAL_CACHE service a new cache object for the scenario is returned, so callers
	 * never receive null.
	 */
	public static MXMServiceCache getCache(MXMServiceCacheScenario scenario) {
		final MXMApiService cacheService = getService(ServiceType.LOCAL_CACHE);
		
		return cacheService == null ? new MXMServiceCache(scenario) : cacheService.getCache(scenario);
	}
	
	/**
	 * With one of the GRACENOTE and ACRCLOUD services present, that one is returned only if its
	 * music ID is available. With both present, one is chosen by weight, without checking
	 * availability. With neither, the result is null.
	 */
	public static MXMApiService getBestMusicIdService() {
		final MXMApiService gracenoteService = getService(ServiceType.GRACENOTE);
		final MXMApiService acrCloudService = getService(ServiceType.ACRCLOUD);
		
		if (gracenoteService == null) {
			if (acrCloudService == null) {
				return null;
			} else {
				return acrCloudService.getMusicId().isAvailable() ? acrCloudService : null;
			}
		} else if (acrCloudService == null) {
			return gracenoteService.getMusicId().isAvailable() ? gracenoteService : null;
		}
		
		// Weights 3 and 1 give totalWeight = 4 and gnWeight = 0.75. A seed of 0.6 picks GRACENOTE
		// and a seed of 0.8 picks ACRCLOUD. Because totalWeight is a double, the division cannot
		// throw; with both weights 0, the quotient is NaN, the comparison is false and ACRCLOUD is
		// chosen.
		final double totalWeight;
		final double gnWeight;
		
		// both services exist: pick one at random, weighted by their weights
		try {
			totalWeight = gracenoteService.getWeight() + acrCloudService.getWeight();
			gnWeight = gracenoteService.getWeight() / totalWeight;
		} catch (Exception e) {
			AppLogger.errorWithThrowable("MXMConfig", "No MusicID services available, returning null", e);
			return null;
		}
		
		if (randomSeed < gnWeight) {
			return gracenoteService;
		} else {
			return acrCloudService;
		}
	}
	
	/**
	 * Converts the stored percentage to a fraction, so 30 becomes 0.3; a missing key throws
	 * `NullPointerException` on unboxing.
	 */
	public static float getTranslationThreshold() {
		return (1.0f * (Integer) getValue("translation_threshold")) / 100.0f;
	}
	
	/**
	 * Returns null when "config_name" was never set.
	 */
	public static String getConfigName() {
		return (String) getValue("config_name");
	}
	
	/**
	 * A two-character argument is looked up by language code, such as "it"; any other length, such
	 * as "ita", by ISO3 code. Null or empty input returns null, as does an unknown value.
	 */
	public static Language getLanguage(String iso3OrCode) {
		if (!TextUtils.isEmpty(iso3OrCode)) {
			if (iso3OrCode.length() == 2) {
				return languagesByCode.get(iso3OrCode);
			} else {
				return languagesByName.get(iso3OrCode);
			}
		}
		
		return null;
	}
	
	/**
	 * Lists only languages that have a code, in `HashMap` order; languages with just an ISO3 code
	 * are not included.
	 */
	public static ArrayList<Language> getAllLanguages() {
		return new ArrayList<Language>(languagesByCode.values());
	}
}
