/*
 * Holds one service's settings from a JSON config and moves them three ways: loadFromJSON parses
 * them, toJSON writes them back, and the Parcel methods pass them between Android components.
 * Every constructor first runs initFields, so the maps and the placement list exist before JSON or
 * parcel data is added to them. Nested settings such as music ID, file ID, ads, bubbles, track
 * actions, events and lockscreen are separate objects built from nested JSON or parcels, and small
 * checks such as isFileIdAvailable read through to them. Static factories build fixed services
 * without any JSON, each setting only the fields it needs. writeToParcel and readFromParcel must
 * keep the same field order.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.service.cache.MXMServiceCache;
import com.landalor.android.model.service.cache.MXMServiceCacheScenario;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.JsonUtils;
import app.ui.AppLogger;
import app.ui.ServiceType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMApiService implements Parcelable {

	String name;
	String displayName;
	boolean oauthApi;
	boolean streaming;
	MXMServiceConfig config;

	MXMServiceOAuthWebSignIn oauthWebSignIn;

	String type;

	boolean registration, playlist, locker;
	MXMServiceMusicID musicId;
	MXMServiceFileID fileId;
	boolean coverArt;

	MXMServiceFloatingBubbles floatingBubbles;
	MXMServiceAppAds appAds;

	/**
	 * Cache settings keyed by scenario, one entry per scenario; adding an entry for a scenario
	 * already present replaces the earlier one, so the last matching list item wins.
	 */
	HashMap<MXMServiceCacheScenario, MXMServiceCache> cacheTimeouts;

	/**
	 * Read from JSON with 1.0 when the key is absent; objects made by the static factories never
	 * set it, so they keep Java's 0.0.
	 */
	double weight;
	/**
	 * Set only when the JSON carries a config object, with "europe" when that object has no name;
	 * otherwise it stays null.
	 */
	String configName;

	private MXMServiceEvents events;

	private MXMServiceLockscreen lockscreen;

	// premiummessages objs, by key
	HashMap<String, MXMServicePremiumMessages> premiumMessages;

	// config_placement_list
	private ArrayList<String> configPlacementList;
	MXMServiceTrackActions trackActions;

	/**
	 * Initialize fields with default values
	 */
	private void initFields() {
		// Fields not listed here, such as streaming, weight, type, config and oauthWebSignIn, keep
		// Java defaults (false, 0.0, null). The maps and the list must be created here because
		// loadFromJSON adds to them instead of replacing them.
		this.name = null;
		this.displayName = null;
		this.oauthApi = false;// default
		this.musicId = null;
		this.fileId = null;
		this.coverArt = true;// default
		this.cacheTimeouts = new HashMap<MXMServiceCacheScenario, MXMServiceCache>();// default
		this.floatingBubbles = null;
		this.appAds = null;
		this.premiumMessages = new HashMap<String, MXMServicePremiumMessages>();// default
		this.configPlacementList = new ArrayList<String>();// default
		this.trackActions = null;
		this.events = null;
		this.lockscreen = null;
	}

	/**
	 * Constructor
	 */
	public MXMApiService() {
		initFields();
	}

	/**
	 * Constructor
	 */
	public MXMApiService(Parcel parcel) {
		this();
		readFromParcel(parcel);
	}

	/**
	 * Constructor
	 */
	public MXMApiService(JSONObject serviceJSON) {
		// A null JSON leaves the object at initFields defaults, since loadFromJSON returns at
		// once; fromJSON gives null for that case instead.
		this();
		loadFromJSON(serviceJSON);
	}

	/**
	 * Loads the service fields from a JSONObject
	 * 
	 * @param serviceJSON
	 */
	public void loadFromJSON(JSONObject serviceJSON) {
		if (serviceJSON == null)
			return;

		this.name = JsonUtils.optStringOrDefault(serviceJSON, "name", null);
		this.displayName = JsonUtils.optStringOrDefault(serviceJSON,
				"display_name", null);
		this.oauthApi = JsonUtils.optBooleanOrDefault(serviceJSON, "oauth_api",
				false);
		this.streaming = JsonUtils.optBooleanOrDefault(serviceJSON,
				"streaming", false);
		this.playlist = JsonUtils.optBooleanOrDefault(serviceJSON, "playlist",
				false);
		this.locker = JsonUtils.optBooleanOrDefault(serviceJSON, "locker",
				false);
		// Each nested settings object is built even when its key is missing, by passing null to
		// its constructor, so after this method these fields hold objects rather than null.
		this.oauthWebSignIn = new MXMServiceOAuthWebSignIn(
				JsonUtils.optJSONObject(serviceJSON, "oauth_web_signin"));
		this.type = JsonUtils.optStringOrDefault(serviceJSON, "type", null);
		this.registration = JsonUtils.optBooleanOrDefault(serviceJSON,
				"registration", false);
		this.musicId = new MXMServiceMusicID(
				(JsonUtils.optJSONObjectOrDefault(serviceJSON, "musicid", null)));
		this.fileId = new MXMServiceFileID(
				(JsonUtils.optJSONObjectOrDefault(serviceJSON, "fileid", null)));
		this.coverArt = JsonUtils.optBooleanOrDefault(serviceJSON, "coverart",
				true);
		this.weight = JsonUtils.optDoubleOrDefault(serviceJSON, "weight", 1.0);
		this.floatingBubbles = new MXMServiceFloatingBubbles(
				(JsonUtils.optJSONObjectOrDefault(serviceJSON, "bubble", null)));
		this.appAds = new MXMServiceAppAds(
				(JsonUtils.optJSONObjectOrDefault(serviceJSON, "appads", null)));

		// The config object is read twice: its name goes to configName here, and the whole object
		// goes to MXMServiceConfig further down.
		JSONObject configJSON = JsonUtils
				.optJSONObject(serviceJSON, "config");
		if (configJSON != null) {
			this.configName = JsonUtils.optStringOrDefault(configJSON, "name",
					"europe");
		}

		// An entry that fails to parse is logged and skipped while the rest still load. Entries
		// are added to the existing map, so a second call on the same object merges with what is
		// there rather than starting over.
		JSONArray cacheTimeoutListJSON = JsonUtils.optJSONArrayOrDefault(
				serviceJSON, "cache_timeout_list", null);
		if (cacheTimeoutListJSON != null) {
			for (int i = 0; i < cacheTimeoutListJSON.length(); i++) {
				try {
					MXMServiceCache sc = new MXMServiceCache(
							cacheTimeoutListJSON.getJSONObject(i));
					this.cacheTimeouts.put(sc.getScenario(), sc);
				} catch (JSONException e) {
					AppLogger.errorWithThrowable(MXMApiService.class.getSimpleName(),
							"cacheTimeoutListJSON JSONException", e);
				}
			}
		}

		this.config = new MXMServiceConfig(JsonUtils.optJSONObject(serviceJSON,
				"config"));

		// Keyed by each message's key; a later message with the same key replaces an earlier one.
		JSONArray premiumMessagesJSON = JsonUtils.optJSONArrayOrDefault(
				serviceJSON, "premiummessages", null);
		if (premiumMessagesJSON != null) {
			for (int i = 0; i < premiumMessagesJSON.length(); i++) {
				try {
					MXMServicePremiumMessages spm = new MXMServicePremiumMessages(
							premiumMessagesJSON.getJSONObject(i));
					this.premiumMessages.put(spm.getKey(), spm);
				} catch (JSONException e) {
					AppLogger.errorWithThrowable(MXMApiService.class.getSimpleName(),
							"premiumMessagesJSON JSONException", e);
				}
			}
		}

		// Items that getString rejects are logged and skipped. Items are appended, so loading
		// twice into one object repeats them in the list.
		JSONArray configPlaceList = JsonUtils.optJSONArrayOrDefault(
				serviceJSON, "config_placement_list", null);
		if (configPlaceList != null) {
			for (int i = 0; i < configPlaceList.length(); i++) {
				try {
					this.configPlacementList.add(configPlaceList.getString(i));
				} catch (JSONException e) {
					AppLogger.errorWithThrowable(MXMApiService.class.getSimpleName(), "JSON JSONException", e);
				}
			}
		}
		
		this.trackActions = new MXMServiceTrackActions(
				(JsonUtils.optJSONObjectOrDefault(serviceJSON, "track_actions", null)));
		
		this.events = new MXMServiceEvents(
				(JsonUtils.optJSONObjectOrDefault(serviceJSON, "mxmevents", null)));
		
		this.lockscreen = new MXMServiceLockscreen(
				(JsonUtils.optJSONObjectOrDefault(serviceJSON, "lockscreen", null)));

	}

	/**
	 * Returns a JSONobject built from a MXM service object
	 * 
	 * @return JSONObject
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// A JSONException stops filling; it is logged and the partly filled object is still
		// returned, so the result is never null.
		try {
			// JSONObject.put with a null value removes the key, so a null name, display name or
			// type is simply absent from the output.
			json.put("name", this.name);
			json.put("display_name", this.displayName);
			json.put("oauth_api", this.oauthApi);
			json.put("streaming", this.streaming);
			json.put("playlist", this.playlist);
			json.put("locker", this.locker);
			json.put("oauth_web_signin", this.oauthWebSignIn.toJson());
			json.put("type", this.type);
			json.put("registration", this.registration);
			if (this.musicId != null)
				json.put("musicid", this.musicId.toJson());
			if (this.fileId != null)
				json.put("fileid", this.fileId.toJson());
			json.put("coverart", this.coverArt);
			if (this.floatingBubbles != null)
				json.put("bubble", this.floatingBubbles.toJson());
			if (this.appAds != null)
				json.put("appads", this.appAds.toJson());

			// HashMap gives no order, so this list can come out in a different order from the
			// input; reading it back rebuilds the same map because entries are keyed by scenario.
			JSONArray cacheTimeouts = new JSONArray();
			for (MXMServiceCache sc : this.cacheTimeouts.values())
				cacheTimeouts.put(sc.toJson());
			json.put("cache_timeout_list", cacheTimeouts);
			json.put("weight", this.weight);
			// The config key is first written with just the config name and, when config is
			// non-null, then replaced by config.toJson(), which holds only the enabled flag; the
			// name therefore reaches the output only when config is null.
			JSONObject configJson = new JSONObject();
			configJson.put("name", this.configName);
			json.put("config", configJson);
			if (this.config != null)
				json.put("config", this.config.toJson());

			JSONArray premiummessages = new JSONArray();
			if (this.premiumMessages != null) {
				for (MXMServicePremiumMessages spm : this.premiumMessages
						.values())
					premiummessages.put(spm.toJson());
				json.put("premiummessages", premiummessages);
			}

			JSONArray configPlacementList = new JSONArray();
			for (String config : this.configPlacementList)
				configPlacementList.put(config);

			json.put("config_placement_list", configPlacementList);

			if (this.trackActions != null) {
				json.put("track_actions", this.trackActions.toJson());
			}
			if (this.events != null) {
				json.put("mxmevents", this.events.toJSON());
			}
			if (this.lockscreen != null) {
				json.put("lockscreen", this.lockscreen.toJson());
			}
		} catch (JSONException e) {
			AppLogger.errorWithThrowable(MXMApiService.class.getSimpleName(),
					"toJSON JSONException", e);
		}
		return json;
	}

	/**
	 * Retrieves the service type
	 * 
	 * @return ServiceType enum
	 */
	public ServiceType getServiceType() {
		// The enum is looked up from the service name, so two objects with the same name get the
		// same type.
		return ServiceType.getServiceType(this.name);
	}

	public String getName() {
		return name;
	}

	/**
	 * The config turns this service on for the user: it accepts registration or an OAuth
	 * sign-in (the Google Now authorization starts only then).
	 */
	public boolean isEnabled() {
		return registration || oauthApi;
	}

	public boolean isOauthApi() {
		return oauthApi;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public MXMServiceConfig getConfig() {
		return config;
	}

	public MXMServiceMusicID getMusicId() {
		return musicId;
	}

	public MXMServiceFloatingBubbles getFloatingBubbles() {
		return floatingBubbles;
	}

	public MXMServiceAppAds getAppAds() {
		return appAds;
	}

	public MXMServiceTrackActions getTrackActions() {
		return trackActions;
	}

	public MXMServiceEvents getEvents() {
		return events;
	}
	
	/**
	 * Looks up in three steps and never returns null: the exact scenario, then the same datatype
	 * under the "default" scenario, then a new default/default cache that is not stored in the
	 * map. For example, asking for lyrics/scrobbling when only lyrics/default is present returns
	 * lyrics/default. The lookups rely on MXMServiceCacheScenario's equals and hashCode as a
	 * HashMap key.
	 */
	public MXMServiceCache getCache(MXMServiceCacheScenario scenario) {
		MXMServiceCache cache = this.cacheTimeouts.get(scenario);

		if (cache == null)
			cache = this.cacheTimeouts.get(new MXMServiceCacheScenario(
					scenario.getDatatype(), "default"));

		if (cache == null)
			cache = new MXMServiceCache("default", "default");

		return cache;
	}

	public double getWeight() {
		return weight;
	}

	public String getConfigName() {
		return configName;
	}

	/**
	 * Returns the live list, not a copy, so a caller's changes show in this object and in later
	 * toJSON and parcel output.
	 */
	public ArrayList<String> getConfigPlacementList() {
		return configPlacementList;
	}

	/**
	 * Returns null when no message has that key.
	 */
	public MXMServicePremiumMessages getPremiumMessages(String key) {
		return this.premiumMessages.get(key);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Read object from parcel
	 * 
	 * @param in
	 *            Parcel
	 */
	public void readFromParcel(Parcel in) {

		// Fields must be read in exactly the order writeToParcel writes them; one field out of
		// place shifts every later read. Booleans arrive as bytes, where 1 means true and anything
		// else false.
		this.name = in.readString();
		this.displayName = in.readString();
		this.oauthApi = (in.readByte() == 1 ? true : false);
		this.streaming = (in.readByte() == 1 ? true : false);
		this.playlist = (in.readByte() == 1 ? true : false);
		this.locker = (in.readByte() == 1 ? true : false);
		this.registration = (in.readByte() == 1 ? true : false);
		this.oauthWebSignIn = in
				.readParcelable(MXMServiceOAuthWebSignIn.class.getClassLoader());
		this.type = in.readString();
		this.musicId = in.readParcelable(MXMServiceMusicID.class
				.getClassLoader());
		this.fileId = in
				.readParcelable(MXMServiceFileID.class.getClassLoader());
		this.coverArt = (in.readByte() == 1 ? true : false);
		this.floatingBubbles = in
				.readParcelable(MXMServiceFloatingBubbles.class.getClassLoader());
		this.appAds = in.readParcelable(MXMServiceAppAds.class.getClassLoader());
		// Replaces the maps and the list made by initFields with the ones read from the parcel.
		this.cacheTimeouts = in.readHashMap(this.cacheTimeouts.getClass()
				.getClassLoader());
		this.weight = in.readDouble();
		this.configName = in.readString();
		this.config = in.readParcelable(MXMServiceConfig.class.getClassLoader());
		this.premiumMessages = in.readHashMap(this.premiumMessages.getClass()
				.getClassLoader());
		this.configPlacementList = in.readArrayList(String.class
				.getClassLoader());
		this.trackActions = in.readParcelable(MXMServiceTrackActions.class
				.getClassLoader());
		this.events = in.readParcelable(MXMServiceEvents.class
				.getClassLoader());
		this.lockscreen = in.readParcelable(MXMServiceLockscreen.class.getClassLoader());
	}

	/**
	 * Both create and createFromParcel go through the Parcel constructor, which runs initFields
	 * and then readFromParcel.
	 */
	public static final Parcelable.Creator<MXMApiService> CREATOR = new Parcelable.Creator<MXMApiService>() {
		public MXMApiService create(Parcel in) {
			return new MXMApiService(in);
		}

		@Override
		public MXMApiService[] newArray(int size) {
			return new MXMApiService[size];
		}

		@Override
		public MXMApiService createFromParcel(Parcel source) {
			return create(source);
		}
	};

	/**
	 * Convert into the Parcel
	 * 
	 * @param dest
	 *            : Parcel object
	 * @param flags
	 *            : describe object's special properties
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// This order is what readFromParcel depends on, so a field must be added to or moved in
		// both methods together.
		dest.writeString(this.name);
		dest.writeString(this.displayName);
		dest.writeByte((byte) (this.oauthApi ? 1 : 0));
		dest.writeByte((byte) (this.streaming ? 1 : 0));
		dest.writeByte((byte) (this.playlist ? 1 : 0));
		dest.writeByte((byte) (this.locker ? 1 : 0));
		dest.writeByte((byte) (this.registration ? 1 : 0));
		dest.writeParcelable(this.oauthWebSignIn, flags);
		dest.writeString(this.type);
		dest.writeParcelable(this.musicId, flags);
		dest.writeParcelable(this.fileId, flags);
		dest.writeByte((byte) (this.coverArt ? 1 : 0));
		dest.writeParcelable(this.floatingBubbles, flags);
		dest.writeParcelable(this.appAds, flags);
		dest.writeMap(this.cacheTimeouts);
		dest.writeDouble(this.weight);
		dest.writeString(this.configName);
		dest.writeParcelable(this.config, flags);
		dest.writeMap(this.premiumMessages);
		dest.writeList(configPlacementList);
		dest.writeParcelable(this.trackActions, flags);
		dest.writeParcelable(this.events,flags);
		dest.writeParcelable(this.lockscreen,flags);
	}

	/**
	 * Method to return a JSON-formatted string from a service
	 * 
	 * @param service
	 * @return JSON-formatted string from the service, or null on failure
	 */
	public static final String toJsonString(MXMApiService service) {
		// A null service throws NullPointerException inside the try, and the catch turns it into a
		// logged error and a null result.
		try {
			JSONObject json = service.toJSON();
			return json.toString();
		} catch (Exception e) {
			AppLogger.errorWithThrowable(MXMApiService.class.getSimpleName(),
					"String toJSON Exception", e);
			return null;
		}
	}

	/**
	 * Method to return a MXMApiService object from a JSONObject
	 * 
	 * @param jsonObject
	 * @return MXMApiService object, or null if jsonObject is null
	 */
	public static final MXMApiService fromJSON(JSONObject jsonObject) {
		// Unlike the JSON constructor, which gives a default object for null input, this returns
		// null.
		if (jsonObject == null)
			return null;
		return new MXMApiService(jsonObject);
	}

	@Override
	public boolean equals(Object obj) {
		// Two services are equal when their names are equal; no other field is compared.
		if (obj != null && obj instanceof MXMApiService) {
			MXMApiService other = (MXMApiService) obj;
			return this.name.equals(other.name);
		}
		return false;
	}

	/**
	 * True only when the file ID settings are both enabled and available.
	 */
	public boolean isFileIdAvailable() {
		return (this.fileId.isEnabled()) && (this.fileId.isAvailable());
	}

	/**
	 * A disabled file ID counts as optional; an enabled one is optional only if it says so. For
	 * example, enabled false gives true whatever the optional flag holds.
	 */
	public boolean isFileIdOptional() {
		return (!this.fileId.isEnabled()) || (this.fileId.isOptional());
	}

	public boolean isMusicIdEnabled() {
		return this.musicId.isEnabled();

	}

	public long getMusicIdTimeout() {
		return this.musicId.getTimeout();

	}

	/**
	 * Builds a music ID service without JSON: music ID on with a timeout of 1000 and not optional,
	 * file ID off in automatic mode. Like every factory here it leaves registration and oauthApi
	 * false, so isEnabled returns false, and weight stays 0.0.
	 */
	public static MXMApiService createGracenote() {
		MXMApiService service = new MXMApiService();
		service.name = ServiceType.GRACENOTE.getServiceName();
		service.displayName = "Gracenote";
		service.type = "musicid";

		service.oauthApi = false;

		service.oauthWebSignIn = new MXMServiceOAuthWebSignIn();
		service.oauthWebSignIn.enabled = false;

		service.musicId = new MXMServiceMusicID();
		service.musicId.setEnabled(true);
		service.musicId.setTimeout(1000L);
		service.musicId.setOptional(false);

		service.fileId = new MXMServiceFileID();
		service.fileId.setEnabled(false);
		service.fileId.setMode("automatic");

		service.coverArt = true;

		return service;
	}

	/**
	 * Replaces the map from initFields with four entries, lyrics and metadata each under the
	 * default and scrobbling scenarios, so getCache for those datatypes finds an entry before
	 * reaching its final fallback.
	 */
	public static MXMApiService createLocalCache() {
		MXMApiService service = new MXMApiService();
		service.name = ServiceType.LOCAL_CACHE.getServiceName();
		service.displayName = "Metadata Storage";
		service.type = "cache";

		service.oauthApi = false;

		service.oauthWebSignIn = new MXMServiceOAuthWebSignIn();
		service.oauthWebSignIn.enabled = false;

		service.cacheTimeouts = new HashMap<MXMServiceCacheScenario, MXMServiceCache>();
		// setting default cache
		MXMServiceCache cacheLyricsDefault = new MXMServiceCache(
				"lyrics", "default");
		MXMServiceCache cacheLyricsScrobbling = new MXMServiceCache(
				"lyrics", "scrobbling");
		MXMServiceCache cacheMetadaDefault = new MXMServiceCache(
				"metadata", "default");
		MXMServiceCache cacheMetadaScrobbling = new MXMServiceCache(
				"metadata", "scrobbling");
		service.cacheTimeouts.put(cacheLyricsDefault.getScenario(),
				cacheLyricsDefault);
		service.cacheTimeouts.put(cacheLyricsScrobbling.getScenario(),
				cacheLyricsScrobbling);
		service.cacheTimeouts.put(cacheMetadaDefault.getScenario(),
				cacheMetadaDefault);
		service.cacheTimeouts.put(cacheMetadaScrobbling.getScenario(),
				cacheMetadaScrobbling);
		return service;
	}

	/**
	 * Sets only what this ad service needs; musicId and fileId stay null from initFields, as do
	 * the track actions, events and lockscreen objects.
	 */
	public static MXMApiService createBubbleServer() {
		MXMApiService service = new MXMApiService();
		service.name = ServiceType.BUBBLESERVER.getServiceName();
		service.displayName = service.name;
		service.type = "adserver";

		service.oauthApi = false;

		service.oauthWebSignIn = new MXMServiceOAuthWebSignIn();
		service.oauthWebSignIn.enabled = false;

		service.floatingBubbles = new MXMServiceFloatingBubbles();

		return service;
	}

	public static MXMApiService createAppAds() {
		MXMApiService service = new MXMApiService();
		service.name = ServiceType.APPADS.getServiceName();
		service.displayName = service.name;
		service.type = "adserver";

		service.oauthApi = false;

		service.oauthWebSignIn = new MXMServiceOAuthWebSignIn();
		service.oauthWebSignIn.enabled = false;

		service.appAds = new MXMServiceAppAds();

		return service;
	}

	/**
	 * Uses the service name as the type string too; createEvents and createLockscreen do the same.
	 */
	public static MXMApiService createTrackActions() {
		MXMApiService service = new MXMApiService();
		service.name = ServiceType.TRACK_ACTIONS.getServiceName();
		service.displayName = service.name;
		service.type = service.name;

		service.oauthApi = false;

		service.oauthWebSignIn = new MXMServiceOAuthWebSignIn();
		service.oauthWebSignIn.enabled = false;

		service.trackActions = new MXMServiceTrackActions();

		return service;
	}
	
	public static MXMApiService createEvents() {
		MXMApiService service = new MXMApiService();
		service.name = ServiceType.MXM_EVENTS.getServiceName();
		service.displayName = service.name;
		service.type = service.name;

		service.oauthApi = false;

		service.oauthWebSignIn = new MXMServiceOAuthWebSignIn();
		service.oauthWebSignIn.enabled = false;

		service.events = new MXMServiceEvents();

		return service;
	}
	
	public static MXMApiService createLockscreen() {
		MXMApiService service = new MXMApiService();
		service.name = ServiceType.LOCKSCREEN.getServiceName();
		service.displayName = service.name;
		service.type = service.name;

		service.oauthApi = false;

		service.oauthWebSignIn = new MXMServiceOAuthWebSignIn();
		service.oauthWebSignIn.enabled = false;

		service.lockscreen = new MXMServiceLockscreen();

		return service;
	}

}
