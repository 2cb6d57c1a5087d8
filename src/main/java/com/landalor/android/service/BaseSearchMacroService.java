/*
 * Runs music searches in the background and reports the results to the rest of the app through
 * local broadcasts. A Request is built with a query and flags, and startSearch sends it, with its
 * id and query as extras, to a concrete subclass of this service. onHandleIntent starts a
 * MacroSearchThread only for requests that have notify set. The thread first tries a static
 * in-memory cache keyed by lowercased query and status, and otherwise calls the user session's
 * macroSearch. It then calls the subclass hooks and broadcasts ACTION_MACRO_SEARCH_RESULT with the
 * original extras plus the result lists and status. SearchHistory is a separate singleton that
 * keeps the most recent queries first, persisted as JSON in shared preferences.
 */
package com.landalor.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.AnalyticsHelper2;
import app.ui.BaseApplication;
import app.ui.BoundedCache;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import app.ui.JsonMapper;
import android.support.v4.content.LocalBroadcastManager;
import app.ui.RequestPriority;
import app.ui.SearchResultHandler;

public abstract class BaseSearchMacroService extends IntentService {

	/**
	 * Every action and extra name is built from this prefix, so the strings are scoped to the
	 * running app's package name.
	 */
	public static final String SERVICE_PREFIX = BaseApplication.getCurrentPackageName() + ".SearchMacroService";
	public static final String ACTION_SEARCH = SERVICE_PREFIX + ".ACTION_SEARCH";
	public static final String ACTION_MACRO_SEARCH_RESULT = SERVICE_PREFIX + ".ACTION_MACRO_SEARCH_RESULT";
	public static final String ACTION_LOCAL_SEARCH_RESULT = SERVICE_PREFIX + ".ACTION_LOCAL_SEARCH_RESULT";
	public static final String EXTRA_REQUEST_ID = SERVICE_PREFIX + ".EXTRA_REQUEST_ID";
	public static final String EXTRA_REQUEST = SERVICE_PREFIX + ".EXTRA_REQUEST";
	public static final String EXTRA_STATUS = SERVICE_PREFIX + ".EXTRA_STATUS";
	public static final String EXTRA_RESULT_BEST_MATCH = SERVICE_PREFIX + ".EXTRA_RESULT_BEST_MATCH";
	public static final String EXTRA_RESULT_BEST_MATCH_TYPE = SERVICE_PREFIX + ".EXTRA_RESULT_BEST_MATCH_TYPE";
	public static final String EXTRA_RESULT_TRACKS = SERVICE_PREFIX + ".EXTRA_RESULT_TRACKS";
	public static final String EXTRA_RESULT_TRACK_ARTISTS = SERVICE_PREFIX + ".EXTRA_RESULT_TRACK_ARTISTS";
	public static final String EXTRA_RESULT_ARTISTS = SERVICE_PREFIX + ".EXTRA_RESULT_ARTISTS";
	public static final String EXTRA_LOCAL_RESULT = SERVICE_PREFIX + ".EXTRA_LOCAL_RESULT";
	public static final String BEST_MATCH_TYPE_TRACKS = SERVICE_PREFIX + ".BEST_MATCH_TYPE_TRACKS";
	public static final String BEST_MATCH_TYPE_ARTIST = SERVICE_PREFIX + ".BEST_MATCH_TYPE_ARTIST";

	/**
	 * Static, so one cache lasts for the whole process and is shared by every service instance and
	 * search thread.
	 */
	private static final SearchResultCache RESULT_CACHE = new SearchResultCache();

	// ///////////////
	// /
	// CONSTRUCTOR
	// /
	// ///////////////

	/**
	 * Basic constructor. It call internally the super constructor with
	 * 'SERVICE_PREFIX' as parameter.
	 */
	public BaseSearchMacroService() {
		// IntentService uses this name for its worker thread.
		super(SERVICE_PREFIX);
	}

	// ///////////////////////
	// /
	// INTENT SERVICE METHODS
	// /
	// ///////////////////////

	@Override
	public void onHandleIntent(Intent intent) {

		// Intents without an action, or with any action other than ACTION_SEARCH, are ignored
		// silently.
		if (intent == null || intent.getAction() == null || !intent.getAction().equals(ACTION_SEARCH)) return;

		Request request = null;
		try {
			// get request info from intent
			request = (Request) intent.getParcelableExtra(EXTRA_REQUEST);
			if (request == null) return;

			// if need to notify, run search thread
			if (request.notify) {
				MacroSearchThread thread = new MacroSearchThread(this, request, intent);
				thread.start();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ///////////////////
	// /
	// ABSTRACT METHODS
	// /
	// ///////////////////

	abstract public void onTracksFound(Context context, ArrayList<MXMCoreTrack> tracks);

	abstract public void onLocalTracksFound(Context context, ArrayList<MXMCoreTrack> tracks);

	// ////////////////////////
	// /
	// MACRO SEARCH THREAD
	// /
	// ////////////////////////

	public abstract class BaseSearchThread extends Thread {

		// ///////////////////
		// /
		// MEMBERS
		// /
		// ///////////////////

		protected WeakReference<Context> contextRef;
		protected Intent intent;
		protected Request request;

		// ///////////////
		// /
		// CONSTRUCTOR
		// /
		// ///////////////

		/**
		 * Basic constructor.
		 * 
		 * @param context
		 *            The context of the caller
		 * @param request
		 *            The search request to run
		 * @param intent
		 *            The intent that started the search
		 */
		protected BaseSearchThread(Context context, Request request, Intent intent) {
			// The thread name always uses the base class name, even for subclasses.
			super("Thread - " + BaseSearchThread.class.getName());
			// Holding the context weakly means a pending search does not keep the service alive;
			// run checks the reference before doing any work.
			this.contextRef = new WeakReference<Context>(context);
			this.intent = intent;
			this.request = request;
		}
	}

	class MacroSearchThread extends BaseSearchThread {

		MacroSearchThread(Context context, Request request, Intent intent) {
			super(context, request, intent);
		}

		@Override
		public void run() {

			// If the context has already been collected, the thread ends without sending any
			// broadcast.
			if (contextRef == null || contextRef.get() == null || intent == null) return;

			// read intent fields
			String query = intent.getStringExtra("query");

			ArrayList<MXMCoreTrack> tracks = new ArrayList<MXMCoreTrack>();
			ArrayList<MXMCoreArtist> trackArtists = new ArrayList<MXMCoreArtist>();
			ArrayList<MXMCoreArtist> artists = new ArrayList<MXMCoreArtist>();

			Parcelable bestMatch = null;
			String bestMatchType = null;
			int callStatus;
			SearchResultHandler handler = null;
			// Stays true unless the network call runs; it keeps analytics events from being sent
			// for cached results.
			boolean fromCache = true;
			try {
				handler = RESULT_CACHE.getResult(contextRef.get(), request);
				// A cached handler is reused only when its status is success; getResult returns
				// null on a cache miss or a parse failure.
				if (handler == null || !handler.getStatusCode().isSuccess()) {
					AnalyticsHelper2.sendView("api.search.request.started.macro");
					handler = BaseApplication.getUserSession().macroSearch(contextRef.get(), query, request.status, new MXMTurkey(RequestPriority.FOREGROUND));
					fromCache = false;
				}
				// The status is read before the success check, so a failed call still broadcasts
				// its own status code.
				callStatus = handler.getStatusCodeValue();
				if (handler.getStatusCode().isSuccess()) {
					if (!fromCache) {
						AnalyticsHelper2.sendView("api.search.request.completed.macro");
					}
					// Cached results are stored again with the same raw response, so the entry is
					// refreshed on every successful use.
					RESULT_CACHE.putResult(request, handler);

					ArrayList<MXMCoreTrack> returnedTracks = handler.getTracks();
					ArrayList<MXMCoreArtist> returnedTrackArtists = handler.getTrackArtists();
					// Tracks and track artists are parallel lists and are copied only when both
					// exist and have the same size, so index i in one matches index i in the
					// other; otherwise both broadcast lists stay empty. onTracksFound receives the
					// handler's own list, not the copy.
					if (returnedTracks != null && returnedTrackArtists != null && returnedTracks.size() == returnedTrackArtists.size()) {
						onTracksFound(contextRef.get(), returnedTracks);

						for (int i = 0; i < returnedTracks.size(); i++) {
							tracks.add(returnedTracks.get(i));
							trackArtists.add(returnedTrackArtists.get(i));
						}
					}

					if (handler.getArtists() != null) {
						for (MXMCoreArtist artist : handler.getArtists()) {
							artists.add(artist);
						}
					}

					if (handler.hasBestMatch()) {
						// The type is chosen by isArtistBestMatch; both branches below call the
						// same getter.
						bestMatchType = handler.isArtistBestMatch() ? BEST_MATCH_TYPE_ARTIST : BEST_MATCH_TYPE_TRACKS;
						if (handler.isArtistBestMatch()) bestMatch = handler.getBestMatch();
						else bestMatch = handler.getBestMatch();
					}
				} else if (!fromCache) {
					AnalyticsHelper2.sendView("api.search.request.error.tracks");
				}
			} catch (Exception e) {
				// Any exception clears every result to null and sets the status to 704, so the
				// broadcast carries only the status and the original extras.
				e.printStackTrace();
				bestMatchType = null;
				bestMatch = null;
				artists = null;
				tracks = null;
				trackArtists = null;
				callStatus = 704;
			}
			// This runs after a failure too, so onLocalTracksFound must accept a null list as well
			// as an empty one.
			if (request.localSearch) {
				onLocalTracksFound(contextRef.get(), tracks);
			}
			try {
				Intent broadcastIntent = new Intent(ACTION_MACRO_SEARCH_RESULT);
				// The original extras, including EXTRA_REQUEST_ID and the query, are copied so
				// receivers can match the result to their request.
				if (this.intent.getExtras() != null) broadcastIntent.putExtras(this.intent.getExtras());

				if (tracks != null) broadcastIntent.putExtra(EXTRA_RESULT_TRACKS, tracks);
				if (trackArtists != null) broadcastIntent.putExtra(EXTRA_RESULT_TRACK_ARTISTS, trackArtists);
				if (artists != null) broadcastIntent.putExtra(EXTRA_RESULT_ARTISTS, artists);
				// The type extra is added only together with a non-null best match.
				if (bestMatch != null) {
					broadcastIntent.putExtra(EXTRA_RESULT_BEST_MATCH_TYPE, bestMatchType);
					broadcastIntent.putExtra(EXTRA_RESULT_BEST_MATCH, bestMatch);
				}

				broadcastIntent.putExtra(EXTRA_STATUS, callStatus);

				// A local broadcast reaches only receivers registered in this process.
				LocalBroadcastManager.getInstance(contextRef.get()).sendBroadcast(broadcastIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ///////////////////////
	// /
	// SEARCH RESULT CACHE
	// /
	// ///////////////////////

	static class SearchResultCache {

		/**
		 * Raw response strings are stored, not handlers, so each hit is parsed again into a new
		 * handler bound to the caller's context. The cache is created with a capacity argument of
		 * 50.
		 */
		private BoundedCache<String, String> cache = new BoundedCache<String, String>(50);

		public SearchResultCache() {}

		public SearchResultHandler getResult(Context context, Request request) {
			try {
				// Requests with an empty query or a negative status are never looked up. The
				// default status is -1, so such a request needs setStatus before it can be cached.
				if (request == null || TextUtils.isEmpty(request.query) || request.status < 0) return null;

				String key = buildCacheKey(request);
				String value = cache.get(key);
				if (TextUtils.isEmpty(value)) return null;

				SearchResultHandler handler = new SearchResultHandler(context);
				handler.parse(value);
				return handler;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Returns true only when an entry was written; an empty raw response is not stored.
		 */
		public boolean putResult(Request request, SearchResultHandler handler) {
			try {
				if (request == null || TextUtils.isEmpty(request.query) || request.status < 0) return false;

				String value = handler.getRawResponse();
				if (TextUtils.isEmpty(value)) return false;

				String key = buildCacheKey(request);
				if (TextUtils.isEmpty(key)) return false;

				cache.put(key, value);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		private String buildCacheKey(Request request) {
			try {
				if (request == null || TextUtils.isEmpty(request.query) || request.status < 0) return null;

				// Query "Hello" with status 2 gives the key "hello.2", so queries that differ only
				// in letter case share one entry.
				String key = request.query.toLowerCase() + "." + request.status;
				return key;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	// ///////////////////////////////////
	// /
	// SEARCH HISTORY (LOCAL STORAGE)
	// /
	// ///////////////////////////////////

	public static class SearchHistory {

		/**
		 * Created lazily and loaded from preferences only once per process.
		 */
		private static SearchHistory sInstance;

		private static final String HISTORY_PREFIX = SERVICE_PREFIX + ".SearchMacroHistory";
		private static final String SHARED_PREF_NAME = HISTORY_PREFIX + ".SHARED_PREF";
		private static final String SHARED_PREF_KEY = HISTORY_PREFIX + ".SHARED_PREF";

		private ArrayList<HistoryEntry> entries;
		/**
		 * Guards entries for saving, adding, reading, clearing and logging.
		 */
		private final Object LOCK = new Object();

		public static SearchHistory getInstance(Context context) {
			if (sInstance == null) {
				// If no JSON is stored, or parsing it fails, the history starts empty and that
				// empty state is written back at once.
				String jsonStr = context.getSharedPreferences(SHARED_PREF_NAME, ConfigManager.getPrefsMode()).getString(SHARED_PREF_KEY, null);
				if (jsonStr != null) {
					try {
						sInstance = new JsonMapper().getMapper().fromJson(jsonStr, SearchHistory.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (sInstance == null) {
					sInstance = new SearchHistory();
					sInstance.entries = new ArrayList<SearchHistory.HistoryEntry>();
					sInstance.saveHistory(context);
				}
				sInstance.logHistory();
			}
			return sInstance;
		}

		private void saveHistory(Context context) {
			if (context == null) return;

			synchronized (LOCK) {
				try {
					String jsonStr = new JsonMapper().getMapper().toJson(this);
					// commit writes synchronously, and it runs while LOCK is held.
					context.getSharedPreferences(SHARED_PREF_NAME, ConfigManager.getPrefsMode()).edit().putString(SHARED_PREF_KEY, jsonStr).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void addQuery(Context context, String query) {
			if (entries == null || TextUtils.isEmpty(query)) return;

			synchronized (LOCK) {
				try {
					// HistoryEntry equality compares only the query text, case-sensitively, so
					// contains and remove find an older entry with the same text whatever its
					// timestamp; the new entry then goes to the front with a fresh timestamp.
					HistoryEntry entry = new HistoryEntry();
					entry.query = query;
					entry.lastTimestamp = System.currentTimeMillis();

					if (entries.contains(entry)) {
						entries.remove(entry);
						entries.add(0, entry);
					} else {
						// When the list is full, the oldest entry is dropped before inserting. For
						// example, with 20 entries a new query removes index 19 and is added at
						// index 0, so the size stays 20.
						if (entries.size() == 20) entries.remove(19);
						entries.add(0, entry);
					}
					saveHistory(context);
					logHistory();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public ArrayList<String> getRecentQueries(int limit) {
			ArrayList<String> queries = null;
			synchronized (LOCK) {
				try {
					// A limit of zero or less means all entries; a limit of 5 with 3 entries
					// returns 3 queries.
					if (limit <= 0) limit = entries.size();
					queries = new ArrayList<String>();
					for (int i = 0; i < limit && i < entries.size(); i++)
						queries.add(entries.get(i).query);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// This is null only if an exception happens before the list is created, for example
			// when entries is null and the limit is not positive.
			return queries;
		}

		public boolean isEmpty() {
			return entries == null || entries.isEmpty();
		}

		public void clear(Context context) {
			// Clearing also saves the now-empty list to preferences.
			if (entries == null) return;
			synchronized (LOCK) {
				entries.clear();
				saveHistory(context);
			}
		}

		private void logHistory() {
			synchronized (LOCK) {
				if (entries == null) return;
				try {
					AppLogger.info("SearchMacroHistory", "--------------------------------");
					AppLogger.info("SearchMacroHistory", "-------");
					for (int i = 0; i < entries.size(); i++) {
						HistoryEntry entry = entries.get(i);
						AppLogger.info("SearchMacroHistory", "index: " + i);
						AppLogger.info("SearchMacroHistory", "entry.query: " + entry.query);
						AppLogger.info("SearchMacroHistory", "entry.lastTimestamp: " + entry.lastTimestamp);
						AppLogger.info("SearchMacroHistory", "-------");
					}
					AppLogger.info("SearchMacroHistory", "--------------------------------");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		static class HistoryEntry {

			String query = null;
			long lastTimestamp = 0L;

			public HistoryEntry() {}

			@Override
			public int hashCode() {
				// The hash uses only the query, to match equals.
				return query == null ? 0 : query.hashCode();
			}

			@Override
			public boolean equals(Object o) {
				if (o == null || !(o instanceof HistoryEntry)) return false;
				HistoryEntry eo = (HistoryEntry) o;
				// An entry whose query is null is equal to no entry, not even itself.
				return eo.query != null && eo.query.equals(query);
			}
		}

	}

	// ///////////////////////////////
	// /
	// SEARCH REQUEST OBJECT
	// /
	// ///////////////////////////////
	public static class Request implements Parcelable {

		public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {

			public Request createFromParcel(Parcel in) {
				return new Request(in);
			}

			public Request[] newArray(int size) {
				return new Request[size];
			}
		};
		/**
		 * A process-wide counter; each Request built from a query takes the next id. Requests
		 * rebuilt from a parcel keep the id they were written with.
		 */
		public static int nextId = 0;

		private int id;
		private String query;
		/**
		 * -1 keeps the request out of the result cache until setStatus gives it a value of zero or
		 * more.
		 */
		private int status = -1;

		public boolean force = false;
		boolean notify = false;
		boolean localSearch = false;

		public Request(Parcel parcel) {
			readFromParcel(parcel);
		}

		public Request(String query) {
			this.query = query;
			this.id = nextId++;
		}

		public int getId() {
			return id;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public Request withNotify() {
			this.notify = true;
			return this;
		}

		public Request withForce() {
			this.force = true;
			return this;
		}

		public boolean startSearch(Context context, Class<?> serviceClass) {
			if (context == null || TextUtils.isEmpty(query)) return false;

			// At least one of force or notify is needed to start the service, but only notify
			// makes onHandleIntent start a search.
			if (!force && !notify) return false;

			try {
				// The intent uses the application context, so the service start does not depend on
				// the caller's own context.
				context = context.getApplicationContext();
				Intent i = new Intent(context, serviceClass);
				i.setAction(ACTION_SEARCH);
				i.putExtra(BaseSearchMacroService.EXTRA_REQUEST_ID, id);
				// The service reads the request back through readFromParcel, so it gets the id,
				// flags and status written here.
				i.putExtra(BaseSearchMacroService.EXTRA_REQUEST, this);
				i.putExtra("query", query);
				context.startService(i);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		public boolean equals(Object o) {
			// Equality uses only the id, so a copy rebuilt from a parcel equals the original.
			return o != null && o instanceof Request && ((Request) o).id == this.id;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			try {
				// The write order must match readFromParcel exactly: id, query, force, notify,
				// localSearch, status. Booleans are written as 1 or 0.
				dest.writeInt(id);
				dest.writeString(query);
				dest.writeInt(force ? 1 : 0);
				dest.writeInt(notify ? 1 : 0);
				dest.writeInt(localSearch ? 1 : 0);
				dest.writeInt(status);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void readFromParcel(Parcel in) {
			try {
				// Any read error is caught, leaving the fields that follow at their defaults.
				this.id = in.readInt();
				this.query = in.readString();
				this.force = (in.readInt() == 1);
				this.notify = (in.readInt() == 1);
				this.localSearch = (in.readInt() == 1);
				this.status = in.readInt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
