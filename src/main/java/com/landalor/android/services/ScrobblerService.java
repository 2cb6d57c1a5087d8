package com.landalor.android.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMTranslation;
import com.landalor.android.model.MXMTranslationsList;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;
import com.landalor.android.ui.lockscreen.LockscreenService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.SpotifyHelper;
import app.ui.MacroCrowdLyricsHandler;
import app.ui.RequestPriority;
import app.ui.AndroidWearService;
import app.ui.RefreshService;
import app.ui.R;
import app.ui.MxmApplication;
import app.ui.ConfigManager;
import app.ui.ValidatedLongPair;
import app.ui.RefreshReason;
import app.ui.MusixmatchContract;
import app.ui.ShareManager;
import app.ui.UserAccountManager;
import app.ui.FacebookHelper;
import app.ui.FloatingHelper;
import app.ui.ExternalNotificationActivity;
import app.ui.AnalyticsHelper;
import app.ui.ContentOperation;
import app.ui.ArtistCache;
import app.ui.LoginActivity;
import app.ui.CrowdProfileHelper;
import app.ui.AppLogger;
import app.ui.NotificationHelper;
import app.ui.TrackQueryCallbacks;
import app.ui.NotificationListenerHelper;
import app.ui.AsyncTaskUtils;
import app.ui.NetworkUtils;
import app.ui.StringHelper;
import app.ui.TranslationsHelper;
import app.ui.ViewUtils;
import app.ui.ShareUtils;
import app.ui.AppLauncher;
import app.ui.UltronHelper;
import app.ui.WearUtils;
import app.ui.LyricsCacheManager;
import app.ui.GcmHelper;
import app.ui.InappHelper;
import android.support.v4.app.NotificationManagerCompat;

/**
 * The Class ScrobblerService.
 */
@SuppressWarnings("deprecation")
public class ScrobblerService extends Service implements TrackQueryCallbacks.Minimizer {

	/**
	 * The context.
	 */
	private Context context;

	
	/**
	 * The handler.
	 */
	Handler handler;

	/**
	 * The current track name.
	 */
	private String currentTrackName = null;

	/**
	 * The current artist name.
	 */
	private String currentArtistName = null;

	/**
	 * The last notification intent.
	 */
	private Intent lastNotificationIntent;

	/**
	 * The last intent.
	 */
	private Intent lastIntent;

	/** The package of the app that is playing. */
	private static String callingAppPackage;

	/** True until the first scrobble is handled. */
	private static boolean firstScrobbleRun = true;

	/** The query handler used to update the starred state. */
	private TrackQueryCallbacks queryHandler;

	/**
	 * processIntent treats this action as a request to cancel the lyrics notification; the action
	 * strings here are prefixed with the app's own package name, so they do not clash with other
	 * apps.
	 */
	public static final String clearNotificationAction = MxmApplication
			.getOwnPackageName() + ".clear_notification";

	public static final String metaChangedAction = MxmApplication
			.getOwnPackageName() + ".metachanged";

	/**
	 * Sent as the notification's delete intent and before ExternalNotificationActivity is opened
	 * directly; NotificationDismissReceiver clears notificationShown on it, which lets the
	 * shutdown timer stop the service.
	 */
	public static final String dismissNotificationAction = MxmApplication
			.getOwnPackageName() + "_ACTION_DISMISS_NOTIFICATION";

	/**
	 * Class MusicPlayerApp.
	 */
	enum MusicPlayerApp {
	
		/**
		 * Samsung player.
		 */
		SAMSUNG_PLAYER("com.sec.android.app.music", "SCROBBLER_PRIORITY_NOTIFICATION"),
	
		/**
		 * Poweramp.
		 */
		POWERAMP("com.maxmpz.audioplayer", "SCROBBLER_PRIORITY_NOTIFICATION"),
		
		/**
		 * Poweramp unlocker.
		 */
		POWERAMP_PRO("com.maxmpz.audioplayer.unlock", "SCROBBLER_PRIORITY_NOTIFICATION");
	
		/**
		 * Instantiates a new music player app.
		 *
		 * @param packageName the package name
		 * @param priority the priority
		 */
		private MusicPlayerApp(String packageName, String priority) {
			// Each entry pairs a player package with a priority tag that isLowerPriority consults
			// when an intent names that package.
			this.packageName = packageName;
			this.priority = priority;
		}
	    
		/**
		 * Checks for notification priority.
		 *
		 * @return true, if successful
		 */
		public boolean hasNotificationPriority() {
			// An empty tag counts the same as the notification tag, so every entry declared above
			// answers true, and isLowerPriority then treats a media intent from those packages as
			// lower priority while accepting notification-derived ones.
			return TextUtils.isEmpty(priority)
					|| priority.equals("SCROBBLER_PRIORITY_NOTIFICATION");
		}
	    
		/**
		 * Gets the package name.
		 *
		 * @return the package name
		 */
		public String getPackageName() {
			return packageName;
		}
	
		/** The priority. */
		private String priority;
	
		/** The package name. */
		private String packageName;
	
	}

	/** The notification receiver. */
	private NotificationDismissReceiver notificationReceiver;

	
	/**
	 * Class NotificationDismissReceiver.
	 */
	class NotificationDismissReceiver extends BroadcastReceiver {

		/**
		 * Instantiates a new notification dismiss receiver.
		 */
		private NotificationDismissReceiver() {
			super();
		}

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onCreate for two actions. The dismiss action only clears
			// notificationShown, so the next shutdown task no longer keeps the service alive
			// because of a notification.
			if (intent != null) {
				if (dismissNotificationAction.equals(intent.getAction())) {
					notificationShown = false;
				} else if ("scrobbler_dismiss_floating_now".equals(intent.getAction())) {
					// The floating window is hidden only when it exists and is visible, and the
					// UltronHelper service is stopped together with it.
					if (FloatingHelper.isShowing() && FloatingHelper.floatingWindow.isFloatingVisible()) {
						FloatingHelper.hide(getBaseContext());
						UltronHelper.stopUltronService(getBaseContext(), true);
					}
				}
			}
		}
	}

	/** The last play state change event. */
	private static boolean isPlaying = false;
	
	/** The static dynamic position. */
	private static long lastPosition;
	
	/** The static dynamic duration. */
	private static long lastDuration;
	
	/** The last time stamp. */
	private static long lastPositionTimestamp;

	/**
	 * Checks if is playing.
	 *
	 * @return last play state
	 */
	public static boolean isPlaying() {
		// Static, so other components can read the last play state without binding; processIntent
		// updates it on every track event, and restoreStaticState reloads it from preferences in
		// onCreate.
		return isPlaying;
	}

	/**
	 * Gets the last position.
	 *
	 * @return the last position
	 */
	public static long getLastPosition() {
		// Taken from the last_position extra; -1 when the extra was absent or when the last event
		// carried no track name.
		return lastPosition;
	}

	/**
	 * Gets the last position timestamp.
	 *
	 * @return the last position timestamp
	 */
	public static long getLastPositionTimestamp() {
		// Paired with lastPosition and set from the same intent, with -1 under the same
		// conditions.
		return lastPositionTimestamp;
	}
	

	/* (non-Javadoc)
	 * @see app.ui.TrackQueryCallbacks.Minimizer#onQueryComplete(int, java.lang.Object, android.database.Cursor)
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		
	}

	/* (non-Javadoc)
	 * @see app.ui.TrackQueryCallbacks.Minimizer#onInsertComplete(int, java.lang.Object, android.net.Uri)
	 */
	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {
		
	}

	/* (non-Javadoc)
	 * @see app.ui.TrackQueryCallbacks.Minimizer#onUpdateComplete(int, java.lang.Object, int)
	 */
	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
		
		// Reached when the favourite toggle in processIntent finishes updating the tracks table.
		// The cookie is the MXMCoreTrack given to startUpdate, already carrying the new starred
		// state, and it is forwarded to the foreground notifier; any other cookie type is ignored.
		if(cookie != null) {
			MXMCoreTrack track = null;
		
			if(cookie instanceof MXMCoreTrack) {
				track = (MXMCoreTrack) cookie;
			}  
			
			if(track != null) {
				FloatingHelper.ForegroundNotifier.updateTrack(this, track);
			}
		}
	}

	public void onDeleteComplete(int token, Object cookie, int result) {
		
	}

	/** The track load task. */
	TrackLoadTask trackLoadTask = null;

	/**
	 * Class TrackLoadTask.
	 */
	class TrackLoadTask extends AsyncTask<Cursor, Void, Long> {

		/**
		 * Instantiates a new track load task.
		 *
		 * @param fromFloating the from floating
		 * @param source the source
		 */
		TrackLoadTask(boolean fromFloating, String source) {
			// processIntent passes its deeplinking flag as fromFloating, so inside the task this
			// value both raises request priority to foreground and reaches handleScrobble as
			// fromDeeplink; source is the notification or media_intent label used to tag fetch
			// requests.
			super();
			this.fromFloating = fromFloating;
			this.source = source;
		}

		/** The from floating. */
		private boolean fromFloating = false;

		/** The source. */
		private String source;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Long doInBackground(Cursor... params) {
			// Returns 0 once the track has been handled and -1 on cancellation or when the device
			// is offline, nothing is cached and no floating window is showing.
			return loadTrack(params);
		}

		/**
		 * Load track.
		 *
		 * @param params the params
		 * @return the long
		 */
		protected Long loadTrack(Cursor... params) {
			// Runs on a thread-pool thread; the cursor belongs to this task, and every exit from
			// the try below closes it in the finally block.
			Thread.currentThread().setName("AsyncTask - " + getClass().getName());
			Cursor c = params[0];

			if (isCancelled()) {
				return -1L;
			}

			try {
				boolean lyricsOrTrackNeedsUpdate = false;

				// The network path is taken when there is no cursor or no row, or when ShareUtils
				// reports the cursor as synced; otherwise the stored row is the starting point.
				if (c == null
						|| c.moveToFirst() == false
						|| ShareUtils.isSyncedCursor(c)) {
					lyricsOrTrackNeedsUpdate = true;
				}

				ModelTrack track = new ModelTrack();

				if (!lyricsOrTrackNeedsUpdate) {
					track.fillFromCursor(c);

					if (isCancelled()) {
						return -1L;
					}

					// Offline with nothing cached: without a floating window nothing is shown and
					// the task stops; with the window showing, status code 700 is set on track and
					// lyrics, and handleScrobble later skips the missing-lyrics report for that
					// code.
					if (!NetworkUtils.isNetworkConnected(ScrobblerService.this)
							&& !LyricsCacheManager.isTrackCached(track)) {
						if (FloatingHelper.isShowing() == false) {
							return -1L;
						} else {
							if (track.getTrack() != null) {
								track.getTrack().setStatusCode(StatusCode.fromCode(700));
							}
							if (track.getLyrics() != null) {
								track.getLyrics().setStatusCode(StatusCode.fromCode(700));
							}
						}
					}
					
					// checkCacheState decides whether the stored copy needs refreshing; any reason
					// other than NONE starts a refresh through RefreshService. The request is
					// tagged scrobbling or sdk and runs at background priority unless the floating
					// window is showing or the deeplink flag is set.
					RefreshReason refreshReason = track.checkCacheState("scrobbling");
					if (!refreshReason.equals(RefreshReason.NONE)) {
						MXMTurkey turkey = new MXMTurkey(
								usesScrobblingSource ? "scrobbling" : "sdk",
								!(fromFloating || FloatingHelper.isShowing()) ? RequestPriority.BACKGROUND : RequestPriority.FOREGROUND,
								track.getTrack().getMaxTrackTtl(), refreshReason
						);

						// Built from the names currently playing and lastDuration; the remaining
						// slots are left at -1 or null.
						TrackEntry track_entry = new TrackEntry(
								-1, -1,
								-1, null,
								currentTrackName, null,
								currentArtistName, null,
								lastDuration, null, null
						);

						// Column 0 of whichever cursor queryTrackCursor returned is passed as the
						// local track id.
						long localTrackId = c.getLong(0);
						ModelTrack refreshTrack = RefreshService.refreshTrack(
								ScrobblerService.this,
								track.getTrack().getTrackId(),
								localTrackId,
								track_entry,
								false,
								turkey,
								refreshReason,
								"scrobbling",
								refreshReason.equals(RefreshReason.REFRESH)
						);

						// The refreshed copy replaces the stored one only if the refresh succeeded
						// and its lyrics updated time is greater than the stored track's max TTL
						// value; otherwise the cached row is used as it was.
						if (refreshTrack != null
								&& refreshTrack.getTrack().getStatusCode().isSuccess()
								&& track.getTrack().getMaxTrackTtl() < refreshTrack.getLyrics().getUpdatedTimeMillis()) {
							track = refreshTrack;
							track.getLyrics().setRefreshed(true);
						}
					}
					
					//verifico se ci sono traduzioni
					if (!TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(context))
							&& c.getColumnCount() != MXMTranslation.TranslationColumns.PROJECTION.length
							&& track.getTrack().getTranslations() != null
							&& !TextUtils.equals(track.getTrack().getTranslations().getSourceLanguage(),
							TranslationsHelper.getCurrentLanguage(context))) {
						
						// Reached only when a display language is set, the cursor is not already
						// the translation cursor from queryTrackCursor (recognised by its column
						// count matching the translation projection), the track lists translations
						// and their source language differs from the selected one.
						if (TranslationsHelper.hasTranslation(track.getTrack().getTranslations(), TranslationsHelper.getCurrentLanguage(context))) {
							//cerco la traduzione
							MXMTranslationsList translationsList = track.getTrack().getTranslations();
							if (!TextUtils.equals(translationsList.getSourceLanguage(), TranslationsHelper.getCurrentLanguage(context))) {
								MXMTranslationsList.Translation selectedTranslation = null;

								// Picks the first translation into the current language that
								// TranslationsHelper reports as complete; if none qualifies,
								// nothing is fetched and the track stays untranslated.
								for (MXMTranslationsList.Translation translation : translationsList.getTranslations()) {
									if (translation.toLanguage.equals(TranslationsHelper.getCurrentLanguage(context)) &&
											TranslationsHelper.isTranslationComplete(translation)) {
										selectedTranslation = translation;
										break;
									}
								}

								if (selectedTranslation != null) {
									// A stored translation for this language and track id is
									// preferred; the network is used only when the table has no
									// matching row.
									Cursor cursorTranslations = getContentResolver()
											.query(MusixmatchContract.TranslationsTable.contentUri, MXMTranslation.TranslationColumns.PROJECTION,
													"language=? AND mxm_track_id=?",
													new String[]{TranslationsHelper.getCurrentLanguage(context), String.valueOf(track.getTrack().getTrackId())},
													null);
									if (cursorTranslations != null) {
										try {
										cursorTranslations.moveToFirst();
										if (cursorTranslations.getCount() == 0) {
											//fetcho la traduzione
											MXMCoreTranslation translation = MxmApplication.getLyricsFetcher()
													.getTranslationsWithFlag(
															context,
															track.getTrack().getTrackId(),
															TranslationsHelper.getCurrentLanguage(context),
															true,
															new MXMTurkey("playing", RequestPriority.FOREGROUND)
													).getData();

											// Only a non-empty JSON payload is inserted and
											// attached, so a failed or empty response leaves the
											// table unchanged and a later play tries again.
											if (translation != null && !TextUtils.isEmpty(translation.getJson())) {
												ContentValues cv = new ContentValues();
												cv.put("mxm_track_id", track.getTrack().getTrackId());
												cv.put("mxm_artist_id", track.getTrack().getArtistId());
												cv.put("original_language", track.getTrack().getTranslations().getSourceLanguage());
												cv.put("language", TranslationsHelper.getCurrentLanguage(context));
												cv.put("translation_raw", translation.getJson());

												//inserisco in DB
												getContentResolver().insert(MusixmatchContract.TranslationsTable.contentUri, cv);

												track.setTranslation(new MXMTranslation(translation));
											}
										} else {
											// Built from the first row, where the moveToFirst
											// above left the cursor.
											track.setTranslation(new MXMTranslation(cursorTranslations));
										}

										} finally {
											cursorTranslations.close();
										}
									}
								}
							}
						}
					}

					// The arguments map to fromCursor, notifyUser and fromDeeplink; notifyUser is
					// false for SDK requests, which makes handleScrobble reply to the bound client
					// instead of notifying.
					handleScrobble(track, true, usesScrobblingSource, fromFloating);

				} else {
					// fetchAndStoreLyrics fills the empty ModelTrack from the network and writes
					// it to the tracks table; offline it returns with nothing filled, and
					// handleScrobble then takes its missing-data branch.
					fetchAndStoreLyrics(false, track, this, fromFloating, source);

					if (isCancelled()) {
						return -1L;
					}
					handleScrobble(track, true, usesScrobblingSource, fromFloating);
				}

				if (isCancelled()) {
					return -1L;
				}

				// The local names are set from the service fields as they stand when the task
				// finishes.
				if (track.getTrack() != null) {
					track.getTrack().setArtistLocalName(currentArtistName);
					track.getTrack().setTrackLocalName(currentTrackName);
				}

				return 0L;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/** The uses scrobbling source. */
	private boolean usesScrobblingSource = true;

	/**
	 * Handle a new scrobble.
	 *
	 * @param track The ModelTrack object
	 * @param fromCursor The origin is a cursor
	 * @param notifyUser Required to show a notification to the user
	 * @param fromDeeplink Data coming from a deeplink
	 */
	private void handleScrobble(ModelTrack track, boolean fromCursor,
								boolean notifyUser, boolean fromDeeplink) {

		// Notifying needs both the remote config flag local_notification and preference setting 0;
		// if either is false, the notification block is skipped and only the SDK reply and the
		// timer restart run.
		boolean mustSendNotification = true;

		mustSendNotification = mustSendNotification
				&& ((boolean) ConfigManager.getValue("local_notification") == true)
				&& ((boolean) MxmApplication.getPreferenceStore().getSetting(0));

		Long trackId = track != null && track.getTrack() != null ? track.getTrack().getTrackId() : null;

		if (notifyUser && mustSendNotification) {//genero la notifica
			
			//controllo che ci siano i dati necessari
			if (track != null && track.getTrack() != null
					&& (track.getTrack().isRestricted() ||
							(track.getLyrics() != null && (StringHelper.isBlank(track.getLyrics().getBody()) == false || track.getLyrics().isInstrumental())))) {
				//mando il notification
				AppLogger.info("ScrobblerService", "handleScrobble SENDING NOTIFICATION FOR: " + track.getTrack().getTrackName());

				// The data is enough when the track is restricted or has non-blank or instrumental
				// lyrics; the track is then published as current, and processIntent's same-song
				// check reads it back on later events.
				MxmApplication.setCurrentTrack(new ValidatedLongPair(null, trackId), track, currentTrackName, currentArtistName);

				showNotification(track, fromDeeplink);

			} else {//non ho i dati necessari
		
				// Without usable lyrics the lock screen still receives the track, with null artist
				// and title.
				LockscreenService.notifyScrobbledLyrics(context, track, callingAppPackage, null, null);
				
				// Internal sources that are not deeplinks stop here, and this return also skips
				// the SDK reply and the timer restart at the end of the method.
				if (!isExternalSource() && !fromDeeplink) {
					return;
				}

				//wear
				if (context != null && track != null && track.hasTrack()) {
					// The wear side gets the track together with the static play state and
					// position.
					AndroidWearService.sendScrobblerNotification(this, callingAppPackage, track, isPlaying, track.getTrack().getTrackLength(), lastPosition, lastPositionTimestamp);
				}

				AppLogger.info("ScrobblerService", "handleScrobble cleaning latest scrobbled");
				
				// The names are copied before the fields are cleared, so the deeplink intent and
				// the missing-lyrics callback can still show what was playing. Resetting
				// lastScrobbledTrackId to -1 lets showNotification notify again for the same id
				// later.
				final String _currentTrackName = currentTrackName;
				final String _currentArtistName = currentArtistName;
				currentTrackName = null;					
				currentArtistName = null;					
				currentSpotifyTrackId = null;
				lastScrobbledTrackId = -1;					
				MxmApplication.setCurrentTrack(null, null, null, null);
				
				// The floating preference (setting 37) is read again on every call rather than
				// cached.
				floatingLyricsEnabled = (Boolean) MxmApplication.getPreferenceStore().getSetting(37);

				if (fromDeeplink) {
					Intent intent = new Intent(context, ExternalNotificationActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("FROM_NOTIFICATION", true);

					// A valid track is passed to the activity by ids only; an invalid one is
					// passed as the whole parcelable track carrying the saved names, and the
					// calling package and lastIntent are cleared as well.
					if (track != null && track.getTrack() != null && track.getTrack().isValid()) {

						track.getTrack().setArtistLocalName(currentArtistName);
						track.getTrack().setTrackLocalName(currentTrackName);

						intent.putExtra("ModelTrackMXMIdParam", track.getTrack().getTrackId());
						intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.getTrack().getArtistId());
						if (track.getTranslation() != null) {
							intent.putExtra("ModelTrackParamTranslation", (Parcelable) track.getTranslation());
						}
						if (callingAppPackage != null) {
							intent.putExtra("app_package", callingAppPackage);
						}
					} else if (track != null && track.getTrack() != null) {
						currentTrackName = null;
						currentArtistName = null;
						currentSpotifyTrackId = null;
						callingAppPackage = null;
						lastIntent = null;

						track.getTrack().setArtistLocalName(_currentArtistName);
						track.getTrack().setTrackLocalName(_currentTrackName);

						intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track.getTrack());
						intent.putExtra("ModelTrackMXMIdParam", track.getTrack().getTrackId());
						intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.getTrack().getArtistId());
						if (track.getTranslation() != null) {
							intent.putExtra("ModelTrackParamTranslation", (Parcelable) track.getTranslation());
						}
						if (callingAppPackage != null) {
							intent.putExtra("app_package", callingAppPackage);
						}
					}

					//se gia' attiva forzo un refresh
					if (ExternalNotificationActivity.visible || fromDeeplink) {
						// The dismiss broadcast clears notificationShown before the activity is
						// brought forward; NEW_TASK is needed because the activity is started from
						// a service context.
						Intent dismiss = new Intent(dismissNotificationAction);
						dismiss.setPackage(this.getPackageName());
						this.sendBroadcast(dismiss);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

						//se da deeplink
						if (fromDeeplink) {
							// Deeplink callers receive a RESULT_DEEPLINK broadcast limited to this
							// app's package, and the activity is told it was opened from
							// deeplinking.
							Intent broadcastIntent = new Intent("MXMActionCatcherActivity.RESULT_DEEPLINK");
							broadcastIntent.setPackage(this.getPackageName());
							this.sendBroadcast(broadcastIntent);

							intent.putExtra("MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING", true);
						}

						ViewUtils.startActivitySafely(context, intent);
					}
				} else if (floatingLyricsEnabled) {
					// In floating mode, tracks that TrackLoadTask marked with status code 700 are
					// not reported. The report is posted to the handler created in onStart, so it
					// runs on the main thread instead of this background thread; with no handler,
					// nothing is shown.
					final MXMCoreTrack t = track != null && track.getTrack() != null ? track.getTrack() : null;
					if (t != null && t.getStatusCode() != null && t.getStatusCode().getCode() == 700) {
						return;
					}
					if (handler != null) {//ui thread
						handler.post(new Runnable() {
							public void run() {
								FloatingHelper.notifyMissingLyrics(t, _currentTrackName, _currentArtistName, ScrobblerService.this);
							}
						});
					}
				}
			}
		}

		// SDK requests are answered through the stored reply messenger whatever the lookup found,
		// including a track without lyrics.
		if (notifyUser == false) {
			replyWithTrack(track);
		}

		// Each path that reaches this line restarts the one-minute idle countdown.
		startShutDownTimer();
	}

	/**
	 * Send notification.
	 *
	 * @param track the track
	 * @param fromDeeplink the from deeplink
	 */
	private void showNotification(ModelTrack track, boolean fromDeeplink) {
		// Called from handleScrobble on the task thread once the track has usable data. It ends in
		// one of four ways: the floating window shown directly, ExternalNotificationActivity
		// opened directly, a status-bar notification posted, or an early return.
		if (track == null) {
			return;
		}
		
		try {
			MXMCoreTrack t = track.getTrack();

			int icon = R.drawable.notification_icon;
			long when = System.currentTimeMillis();

			if(context == null) {
				return;
			}
			
			// The lock screen gets the current artist and title that handleScrobble published just
			// before this call.
			LockscreenService.notifyScrobbledLyrics(context, track, callingAppPackage, MxmApplication.getCurrentArtist(), MxmApplication.getCurrentTitle());

			// Only external sources or deeplinks go further; an internal scrobble that is not a
			// deeplink ends after the lock-screen update.
			if (isExternalSource()) {
				if(context != null && track.hasTrack()){
					AndroidWearService.sendScrobblerNotification(this, callingAppPackage, track, isPlaying, track.getTrack()
							.getTrackLength(), lastPosition, lastPositionTimestamp);
				}
			} else if (!fromDeeplink) {
				return;
			}
			
			floatingLyricsEnabled = (Boolean) MxmApplication.getPreferenceStore().getSetting(37);

			PendingIntent contentIntent;
			
			// Floating mode builds an intent back to this service with request code 666, which
			// processIntent routes to handleFloatingIntent when it is delivered.
			if (floatingLyricsEnabled && !fromDeeplink) {
				//istanzio il service per lanciare la floating head
				final Intent intent = new Intent(context, ScrobblerService.class);
				intent.putExtra("requestCode", 666);

				// Without a valid track and lyrics the floating window has nothing to show, so the
				// scrobble state is cleared and nothing is displayed.
				if (track.getTrack() == null || !track.getTrack().isValid() || track.getLyrics() == null) {
					currentTrackName = null;
					currentArtistName = null;
					currentSpotifyTrackId = null;
					callingAppPackage = null;
					lastIntent = null;
					return;
				}

				intent.putExtra("MXMCoreArtist.PARAM_NAME_OBJECT", (Parcelable) track.getArtist());
				intent.putExtra("MXMSDKLyrics.PARAM_NAME_OBJECT", (Parcelable) track.getLyrics());
				intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) t);
				intent.putExtra("ModelTrackMXMIdParam", t.getTrackId());
				intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", t.getArtistId());
				//aggiungo l'oggetto ModelTrackParamTranslation
				if (track.getTranslation() != null) {
					intent.putExtra("ModelTrackParamTranslation", (Parcelable) track.getTranslation());
				}
				if (callingAppPackage != null) {
					intent.putExtra("app_package", callingAppPackage);
				}

				intent.putExtra("MXMSDKLyrics.PARAM_NAME_OBJECT", (Parcelable) track.getLyrics());

				intent.putExtra("hasSubtitles", track.getTrack().hasSubtitles());
				
				// The internal_source of the last saved scrobble intent is copied, so the floating
				// window receives the same origin tag.
				if(lastNotificationIntent != null) {
					intent.putExtra("internal_source", lastNotificationIntent.getStringExtra("internal_source"));
				}
				
				System.out.println("FLOATING lyrics, set pendingIntent");

				// An already visible floating window is updated at once on the main thread, and no
				// notification is posted.
				if(FloatingHelper.isShowing()){
					if (handler != null)//ui thread
						handler.post(new Runnable()	{
							public void run(){
								//se e' gia' attiva riparto un'altra volta
								FloatingHelper.show(context, intent, ScrobblerService.this);
								clearDeprecatedState();
							}
						});
					return;
				}

				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
				// a tap delivers the extras of the latest track.
				contentIntent = PendingIntent.getService(context, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				// FloatingHelper gets its own copy, so it does not share the intent wrapped by the
				// pending intent.
				final Intent intentCopy = new Intent(intent);

				// With the keep-screen preference the window opens right away instead of waiting
				// for a tap, and notificationShown stays false, so no notification holds the
				// shutdown timer.
				if (FloatingHelper.UserPrefs.isKeepScreen(context)) {
					if (handler != null)//ui thread
						handler.post(new Runnable()	{
							public void run(){
								FloatingHelper.show(context, intentCopy, ScrobblerService.this);
							}
						});
					notificationShown = false;
					return;
				}
			} else {
				Intent intent = new Intent(context, ExternalNotificationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("FROM_NOTIFICATION", true);

				// An invalid track ends the call after clearing the scrobble state, so the
				// activity is never opened without an id.
				if (track.getTrack() == null || !track.getTrack().isValid()) {//crasha se non ho i dati
					currentTrackName = null;
					currentArtistName = null;
					currentSpotifyTrackId = null;
					callingAppPackage = null;
					lastIntent = null;
					return;
				}

				intent.putExtra("ModelTrackMXMIdParam", t.getTrackId());
				intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", t.getArtistId());
				if (callingAppPackage != null) {
					intent.putExtra("app_package", callingAppPackage);
				}

				//se gia' attiva forzo un refresh
				if (ExternalNotificationActivity.visible || fromDeeplink) {
					// When the activity is visible or this is a deeplink, it is started at once to
					// refresh it, and no notification is posted.
					Intent dismiss = new Intent(dismissNotificationAction);
					dismiss.setPackage(this.getPackageName());
					this.sendBroadcast(dismiss);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					if (fromDeeplink) {
						Intent broadcastIntent = new Intent("MXMActionCatcherActivity.RESULT_DEEPLINK");
						broadcastIntent.setPackage(this.getPackageName());
						this.sendBroadcast(broadcastIntent);

						intent.putExtra("MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING", true);
					}

					ViewUtils.startActivitySafely(context, intent);

					clearDeprecatedState();

					return;
				}

				contentIntent = PendingIntent.getActivity(context, 0,
						intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}

			// Repeat guard: a track id equal to the last notified one is not notified again, and
			// -1 means nothing has been notified since the last reset. Example: two scrobbles of
			// track 123 in a row notify once, unless handleScrobble's missing-data branch reset
			// the id in between.
			if (lastScrobbledTrackId != -1 && lastScrobbledTrackId == track.getTrack().getTrackId())
				return;

			lastScrobbledTrackId = track.getTrack().getTrackId();

			Context appCtx = getApplicationContext();
			CharSequence contentTitle = t.getTrackName() + " - "
					+ t.getArtistName();
			CharSequence contentText = appCtx
					.getString(R.string.tap_to_show_lyrics);

			AppLogger.info("ScrobblerService", "notify");

			NotificationHelper.LargeIconBuilder b = new NotificationHelper.LargeIconBuilder(appCtx);

			// The delete intent broadcasts dismissNotificationAction when the notification is
			// dismissed, and NotificationDismissReceiver turns that into notificationShown =
			// false.
			b.setSmallIcon(icon) // required
					.setContentTitle(contentTitle) // required
					.setWhen(when).setAutoCancel(true).setLocalOnly(true)
					.setContentIntent(contentIntent)
					.setDeleteIntent(
							PendingIntent.getBroadcast(
									appCtx,
									1,
									new Intent(dismissNotificationAction),
									PendingIntent.FLAG_CANCEL_CURRENT))
					.setContentTitle(contentTitle).setContentText(contentText)
					.setShowWhen(false);
			b.setHideRightIcon(true);

			Notification notification = b.build();

			// Posting under a fixed id replaces any previous lyrics notification, and
			// cancelNotification and processIntent cancel it by the same id.
			NotificationManagerCompat.from(appCtx).notify(66021552,
					notification);

			// While this flag is true, the shutdown task reschedules itself instead of stopping
			// the service.
			notificationShown = true;

			clearDeprecatedState();
		} catch (Exception e) {
			// A failure while building or posting is logged and swallowed, so handleScrobble still
			// reaches its timer restart.
			AppLogger.errorWithThrowable("ScrobblerService", "sendNotification Exception", e);
		}
	}

	/**
	 * Checks for calling package.
	 *
	 * @return true, if successful
	 */
	private boolean isExternalSource() {
		// By operator precedence the right side reads as floating active OR (lyrify active AND
		// floating not installed); the calling package must also differ from the app's own
		// package.
		return !TextUtils.equals(callingAppPackage,
				MxmApplication.getOwnPackageName())
				&& (AppLauncher.isFloatingActive() || AppLauncher
				.isLyrifyActive() && !AppLauncher.isFloatingInstalled(this));
	}

	/**
	 * Clear deprecated state.
	 */
	@Deprecated
	private void clearDeprecatedState() {
	}

	/**
	 * Reset state.
	 */
	private void resetState() {
		// Called from onDestroy to clear the per-instance scrobble and reply state. Static fields
		// such as callingAppPackage, isPlaying and lastScrobbledTrackId are left as they are and
		// carry over to the next instance in the same process.
		context = null;

		currentTrackName = null;
		currentSpotifyTrackId = null;
		currentArtistName = null;

		pendingMessage = null;
		replyMessenger = null;
		requestId = null;

		usesScrobblingSource = true;
		
		handler = null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Each receiver is unregistered inside its own try, so a failure on one does not stop the
		// other, the task cancel or the timer cancel.
		AppLogger.info("ScrobblerService", "Scrobbler DESTROYED");

		resetState();

		if (notificationReceiver != null) {
			try {
				unregisterReceiver(notificationReceiver);
			} catch (Exception e) {
				AppLogger.warnWithThrowable("ScrobblerService", "Error unregistering notification receiver", e);
			}
		}

		if (lyricsReceiver != null) {
			try {
				unregisterReceiver(lyricsReceiver);
			} catch (Exception e) {
				AppLogger.warnWithThrowable("ScrobblerService", "Error unregistering addLyricsReceiver", e);
			}
		}
		
		if (trackLoadTask != null) {
			// Cancelling with interrupt makes the running load return at its next isCancelled
			// check.
			trackLoadTask.cancel(true);
		}

		try {
			AnalyticsHelper.stop(getApplicationContext());
		} catch (Exception e) {
			AppLogger.warnWithThrowable("ScrobblerService", "Error killing AnalyticsHelper", e);
		}

		cancelShutDownTimer();
		super.onDestroy();
	}

	/** The pending message. */
	private Message pendingMessage;

	/** The reply messenger. */
	private Messenger replyMessenger;

	/** The request id. */
	private String requestId;
	
	/** The Spotify id of the current track. */
	private String currentSpotifyTrackId = null;

	/**
	 * Reply with track.
	 *
	 * @param track The model track
	 */
	private void replyWithTrack(ModelTrack track) {
		// Only SDK messages set pendingMessage and replyMessenger, so for started intents this
		// returns without replying.
		if (pendingMessage == null || replyMessenger == null) {
			return;
		}
		
		try {

			//reply to the client
			Message msg = Message.obtain(null, 0, 0, 0);
			// The reply carries back the original request bundle with the client's request_id;
			// lyrics_id holds the track id only when a track object exists.
			msg.setData(pendingMessage.getData());
			msg.getData().putString("request_id", requestId);

			// The track, possibly null, is also stored as the application's last track.
			MxmApplication.setLastTrack(track);

			if (track != null && track.getTrack() != null) {
				msg.getData().putLong("lyrics_id", track.getTrack().getTrackId());
			}

			replyMessenger.send(msg);

		} catch (RemoteException e) {
			AppLogger.errorWithThrowable("handleMessage", "RemoteException", e);
		} catch (NullPointerException e) {
			AppLogger.errorWithThrowable("handleMessage", "NullPointerException", e);
		}

	}

	/**
	 * Cancels the lyrics notification and restarts the shutdown timer.
	 */
	private void cancelNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(66021552);
		notificationShown = false;
		startShutDownTimer();
	}

	/**
	 * Runs on the main thread for each start request. action_refresh is processed at once; other
	 * intents are checked for priority against lastIntent and then debounced, because each
	 * accepted intent clears pending callbacks and schedules processIntent 400 ms later, so a
	 * burst of metadata changes yields one lookup, for the last intent. Floating and fast-track
	 * intents are posted without the delay.
	 */
	@Override
	public void onStart(final Intent intent, int startId) {
		context = getBaseContext();

		if (intent != null) {
			try {
				if ("action_refresh".equals(intent.getAction())) {
					processIntent(intent, false);
					return;
				}

				// processIntent sets lastIntent back to null at its end, so the next intent is
				// compared with a copy of itself; with equal ranks the generic rule in
				// isLowerPriority returns false.
				if (lastIntent == null) {
					lastIntent = new Intent(intent);
				}

				// a lower priority intent does not replace the pending one
				boolean ignoreIntent = isLowerPriority(intent) && !isFromFloatingOrFastTrack(intent);

				if (!ignoreIntent) {
					lastIntent = new Intent(intent);
				}

				// The handler is created here on the main thread and reused by handleScrobble and
				// showNotification to post work back to that thread.
				if (!ignoreIntent) {
					if (handler != null) {
						handler.removeCallbacksAndMessages(null);
					} else {
						handler = new Handler();
					}
				}

				Runnable processRunnable = new Runnable() {
					@Override
					public void run() {
						processIntent(intent, false);
					}
				};

				// Floating and fast-track intents can never count as ignored, so they always run;
				// any other ignored intent is dropped without being processed.
				if (isFromFloatingOrFastTrack(intent)) {
					handler.post(processRunnable);
				} else if (!ignoreIntent) {
					handler.postDelayed(processRunnable, 400L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares the upcoming intent with the last one, updating the calling package
	 * when it can be inferred from a notification.
	 *
	 * @param intent the upcoming intent
	 * @return true if the upcoming intent has a lower priority than the last one
	 */
	private boolean isLowerPriority(Intent intent) {
		// The comparison applies only when the notification listener is enabled; otherwise every
		// intent is accepted.
		if (!NotificationListenerHelper.isNotificationListenerEnabledSafely(this)) {
			return false;
		}

		try {
			AppLogger.error("ScrobblerService",
					"------ upcoming app package: " + intent.getStringExtra("app_package") + " ------ internal source: "
					+ intent.getStringExtra("internal_source"));
			AppLogger.error("ScrobblerService",
					"PRIORITY --- meta track: " + intent.getStringExtra("track") + " // " + lastIntent.getStringExtra("track"));
			AppLogger.error("ScrobblerService",
					"PRIORITY --- meta album: " + intent.getStringExtra("album") + " // " + lastIntent.getStringExtra("album"));
			AppLogger.error("ScrobblerService",
					"PRIORITY --- meta artist: " + intent.getStringExtra("artist") + " // "
					+ lastIntent.getStringExtra("artist"));

			// 1 for media intents, 0 for notifications
			int lastPriority;
			// Each intent's source maps to a rank: no internal_source, or the value intent, means
			// a media broadcast with rank 1; any other source, such as notifications, gets rank 0.
			if (lastIntent.getStringExtra("internal_source") != null
					&& !"intent".equals(lastIntent.getStringExtra("internal_source"))) {
				lastPriority = 0;
			} else {
				lastPriority = 1;
			}

			int upcomingPriority;
			if (intent.getStringExtra("internal_source") != null
					&& !"intent".equals(intent.getStringExtra("internal_source"))) {
				upcomingPriority = 0;
			} else {
				upcomingPriority = 1;
			}

			String upcomingPackage = intent.getStringExtra("app_package");

			// When the upcoming rank is not above the last one and the intent was inferred from a
			// notification, its non-empty app_package becomes the calling package.
			if (upcomingPriority <= lastPriority) {
				if (isFromNotification(intent)) {
					AppLogger.error("ScrobblerService", "updating callingAppPackage, inferring from notification intent");
					if (!TextUtils.isEmpty(upcomingPackage)) {
						callingAppPackage = upcomingPackage;
					}
				}
			} else {
				AppLogger.error("ScrobblerService", "already have the package: " + callingAppPackage);
			}

			// Packages listed in MusicPlayerApp override the generic rule: since each listed entry
			// has the notification tag, a media intent (rank 1) from them is reported as lower
			// priority, and a notification-derived one (rank 0) is accepted.
			if (upcomingPackage != null) {
				for (MusicPlayerApp app : MusicPlayerApp.values()) {
					if (upcomingPackage.equals(app.getPackageName())) {
						boolean hasNotificationPriority = app.hasNotificationPriority();
						AppLogger.error("ScrobblerService",
								"PRIORITY --- upcoming intent: " + (upcomingPriority == 1 ? "INTENT" : "NOTIFICATION")
								+ " - last intent: " + (lastPriority == 1 ? "INTENT" : "NOTIFICATION")
								+ " - override: " + true);
						return !hasNotificationPriority || upcomingPriority != 0;
					}
				}
			}

			AppLogger.error("ScrobblerService",
					"PRIORITY --- upcoming intent: " + (upcomingPriority == 1 ? "INTENT" : "NOTIFICATION")
					+ " - last intent: " + (lastPriority == 1 ? "INTENT" : "NOTIFICATION")
					+ " - override: " + false);
			// Generic rule: only a notification intent arriving after a media intent is lower
			// priority. Example: last rank 1 and upcoming rank 0 give 0 < 1, true, so onStart
			// drops it; the reverse gives false and the intent is processed.
			return upcomingPriority < lastPriority;
		} catch (Exception e) {
			// Any exception falls back to accepting the intent.
			AppLogger.warnWithThrowable("ScrobblerService", "something went wrong when calculating priority", e);
			return false;
		}
	}

	/**
	 * Checks if the intent was inferred from a notification.
	 *
	 * @param intent the intent
	 * @return true, if it comes from a notification
	 */
	private boolean isFromNotification(Intent intent) {
		// A missing internal_source makes the equals call throw on null, which is caught and read
		// as false.
		try {
			return intent.getStringExtra("internal_source").equals("notifications");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks if the intent comes from the floating lyrics or asks for a fast track.
	 *
	 * @param intent the intent
	 * @return true, if successful
	 */
	private boolean isFromFloatingOrFastTrack(Intent intent) {
		// Either extra makes the intent skip priority filtering and the 400 ms delay in onStart,
		// and processIntent routes it to handleFloatingIntent.
		return intent != null && (intent.getBooleanExtra("com.landalor.android.lyrify.ui.fragment.from_floating",
				false) || intent.getBooleanExtra("enable_fast_track", false));
	}

	/**
	 * Handle floating intent.
	 *
	 * @param intent the intent
	 */
	private void handleFloatingIntent(Intent intent) {
		// The floating window takes the notification's place, so notificationShown is cleared.
		// Only request code 999 restarts the idle timer here; code 666 and the floating or
		// fast-track intents leave it stopped.
		FloatingHelper.show(getApplication(), intent, this);
		notificationShown = false;

		if (intent.getIntExtra("requestCode", 0) == 999) {
			startShutDownTimer();
		}
	}

	/** The shut down task. */
	TimerTask shutDownTask;
	
	/** The shut down timer. */
	Timer shutDownTimer;

	/**
	 * Bound clients get the messenger's binder, so every call arrives as a Message in
	 * IncomingMessageHandler on the main thread, where the service and its handler are created.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/** The messenger. */
 	final Messenger messenger = new Messenger(new IncomingMessageHandler(
			this));

	/** The last scrobbled track id. */
	static long lastScrobbledTrackId = -1;	
	
	/**
	 * Class IncomingMessageHandler.
	 */
	static class IncomingMessageHandler extends Handler {
		
		/**
		 * Instantiates a new incoming message handler.
		 *
		 * @param service the scrobbler service
		 */
		IncomingMessageHandler(ScrobblerService service) {
			// Only a weak reference to the service is kept, so the handler, which the binder keeps
			// reachable, does not hold a destroyed service in memory; once the service is
			// collected, messages are ignored.
			super();
			this.serviceRef = new WeakReference<ScrobblerService>(service);
		}
		
		/** The service reference. */
		private WeakReference<ScrobblerService> serviceRef;

		@Override
		public void handleMessage(Message msg) {
			if (serviceRef == null) {
				return;
			}

			ScrobblerService service = serviceRef.get();
			if (service == null) {
				return;
			}

			// Only messages with both a data bundle and a reply messenger are served. The artist,
			// track and optional duration become a synthetic internal_scrobbling intent, and the
			// reply fields are stored before processIntent so replyWithTrack can answer later;
			// usesScrobblingSource false marks the request as coming from the SDK.
			if (msg.getData() != null && msg.replyTo != null) {
				Intent scrobblerIntent = new Intent();
				scrobblerIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				scrobblerIntent.setAction("internal_scrobbling");
				scrobblerIntent.putExtra("artist", msg.getData().getString(
						"artist"));
				scrobblerIntent.putExtra("track", msg.getData().getString(
						"track"));

				//opzionale
				if (msg.getData().containsKey("duration")) {
					scrobblerIntent.putExtra("duration", msg.getData()
							.getLong("duration"));
				}

				synchronized (msg) {
					service.requestId = msg.getData().getString("request_id");
					service.replyMessenger = msg.replyTo;
					service.pendingMessage = msg;
					service.usesScrobblingSource = false;

					// fromSdk true bypasses the pause and early-exit checks in processIntent; a
					// new message overwrites the reply fields of any request still being loaded.
					service.processIntent(scrobblerIntent, true);
				}
			}
			super.handleMessage(msg);
		}
	}

	/** The notification shown. */
	private boolean notificationShown;

	/** The floating lyrics enabled. */
	private boolean floatingLyricsEnabled;

	/**
	 * Start shut down timer.
	 */
	private synchronized void startShutDownTimer() {
		// Synchronized on the service, like cancelShutDownTimer and processIntent's block, so
		// starting, cancelling and the task's own check cannot interleave. Each call replaces any
		// running countdown with a fresh one-minute one.
		AppLogger.info("ScrobblerService", "startShutDownTimer -> STARTED");

		cancelShutDownTimer();

		shutDownTimer = new Timer("Timer - " + getClass().getName() + " ~ startShutDownTimer");
		shutDownTask = new TimerTask() {
			public void run() {
				synchronized (ScrobblerService.this) {
				// A task that fires after it has been replaced or cancelled finds a different
				// shutDownTask and does nothing; this check covers a run already waiting for the
				// lock, which cancel cannot stop.
				if (shutDownTask != this) {
					return;
				}
				AppLogger.info("ScrobblerService", "shutDownTask -> stopSelf();");
				
				// The service stays while the floating window shows, the keep-alive preference is
				// set or a notification is up, and in that case another one-minute countdown
				// starts.
				if(FloatingHelper.isShowing() || FloatingHelper.UserPrefs.isDismissedKeepAlive(getBaseContext()) || isNotificationShown()) {
					startShutDownTimer();
				}
				else { 
					stopSelf();
				}
				}
			}
		};

		try {
			if (shutDownTimer != null) {
				// The task runs once, 1000 * 60 = 60000 ms after scheduling, on the Timer's own
				// thread, so stopSelf is called from that thread.
				shutDownTimer.schedule(shutDownTask, 1000 * 60);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks if is notification shown.
	 *
	 * @return true, if is notification shown
	 */
	protected boolean isNotificationShown() {
		return notificationShown;
	}

	/**
	 * Cancel shut down timer.
	 */
	private synchronized void cancelShutDownTimer() {
		// Nulling both fields is what makes a task already running return at its identity check;
		// nothing happens when no timer exists.
		try {
			if (shutDownTimer != null) {
				shutDownTimer.cancel();

				if (shutDownTask != null) {
					shutDownTask.cancel();
				}

				shutDownTimer = null;
				shutDownTask = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Registers the two broadcast receivers that onDestroy unregisters. GCM registration
		// failures are ignored entirely, and analytics start failures are only logged.
		super.onCreate();
		FacebookHelper.initialize(this, null);
		IntentFilter filter = new IntentFilter(dismissNotificationAction);
		filter.addAction("scrobbler_dismiss_floating_now");

		this.notificationReceiver = new NotificationDismissReceiver();
		registerReceiver(notificationReceiver, filter);

		final IntentFilter lyricsFilter = new IntentFilter("CrowdLyricsService.ACTION_POST_LYRICS_RESULT");
		lyricsFilter.addAction("TranslationsService.ACTION_POST_TRANSLATION_RESULT");

		this.lyricsReceiver = new LyricsResultReceiver();
		registerReceiver(this.lyricsReceiver, lyricsFilter);
		
		try{
			GcmHelper.register(this, false, false);
		}
		catch(Exception e){
		}


		WearUtils.connectWear(this);
		
		try{
			AnalyticsHelper.start(getApplicationContext(), InappHelper.isBillingAvailable());
		}
		catch (Exception e) {
			AppLogger.warnWithThrowable("ScrobblerService", "Problem on AnalyticsHelper", e);
		}

		// Reloads the play state saved by saveStaticState, so the static getters report it before
		// the first track event arrives.
		restoreStaticState();
	}

	/**
	 * The lyrics result receiver.
	 */
	private LyricsResultReceiver lyricsReceiver;
	
	/**
	 * Class LyricsResultReceiver.
	 */
	class LyricsResultReceiver extends BroadcastReceiver {
		
		
		/**
		 * Instantiates a new addLyricsReceiver result receiver.
		 */
		private LyricsResultReceiver() {
		}
		
		
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context c, Intent intent) {
			// Reacts to the results of lyrics submissions and translation posts. It acts only when
			// the floating helper has a last intent and a scrobble intent has been saved, and it
			// matches the result to the track in the floating intent by id.
			if (intent != null && FloatingHelper.getLastIntent() != null && lastNotificationIntent != null) {
				
				Parcelable param = FloatingHelper.getLastIntent().getExtras().getParcelable("MXMCoreTrack.PARAM_NAME_OBJECT");
				if (param != null && param instanceof MXMCoreTrack) {
					boolean refreshLyrics = false;
					MXMCoreTrack lastTrack = (MXMCoreTrack) param;

					if ("TranslationsService.ACTION_POST_TRANSLATION_RESULT".equals(intent.getAction())) {
						boolean received = intent.getBooleanExtra("TranslationsService.EXTRA_RESULT_SUCCESS", false);
						ArrayList<Parcelable> lines = intent.getParcelableArrayListExtra("TranslationsService.EXTRA_RESULT_REJECTED_LINES");
						MXMCoreTrack receivedLocal = intent.getParcelableExtra("TranslationsService.EXTRA_TRACK");
						
						// A translation result counts when it succeeded or rejected at least one
						// line, and the track ids must be equal.
						if (receivedLocal != null
								&& (received || (lines != null && lines.size() > 0))) {
							refreshLyrics = receivedLocal.getTrackId() == lastTrack.getTrackId();
						}
					} else if ("CrowdLyricsService.ACTION_POST_LYRICS_RESULT".equals(intent.getAction())) {	
						boolean received = intent.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY", false);
						if (received) {
							MXMCoreTrack receivedLocal = intent.getParcelableExtra("CrowdLyricsService.EXTRA_MXM_TRACK");
							if (receivedLocal != null && receivedLocal.getTrackId() == lastTrack.getTrackId()) {
								// A successful lyrics submission for the same track also updates
								// the stored track record through the helper's updateTrack before
								// reloading.
								SpotifyHelper.updateTrack(c, lastTrack.getLocalTrackId(), lastTrack.getTrackId(), true, false);
								refreshLyrics = true;
							}
						}
					}

					if (refreshLyrics) {
						// Reprocesses a copy of the last scrobble intent with the force-reload
						// extra, which bypasses the same-song and same-names checks in
						// processIntent and starts a new lookup.
						Intent i = new Intent(lastNotificationIntent);
						i.putExtra("scrobbler_force_reload_macro", true);
						
						processIntent(i, false);	
					}
				}
			}
		}
	}

	/**
	 * Handle intent.
	 *
	 * @param intent the intent
	 * @param fromSdk the from sdk
	 */
	public void processIntent(Intent intent, final boolean fromSdk) {
		// The whole method holds the service monitor, which it shares with the timer methods. It
		// is called from onStart's runnable on the main thread, from the message handler and from
		// the lyrics receiver.
		synchronized (this) {
			// Without an application object, the intent is passed back to onStart and any waiting
			// SDK client gets an empty reply.
			if (getApplication() == null) {
				AppLogger.info("ScrobblerService", "ScrobblerService getApplication() is NULL!!");

				onStart(intent, 0);
				replyWithTrack((ModelTrack) null);

				return;
			}

			// The idle countdown is stopped while the intent is handled; most branches restart it
			// themselves, and the lookup path leaves that to handleScrobble.
			cancelShutDownTimer();

			if (intent == null) {
				startShutDownTimer();
				return;
			}

			//controllo se refreshare la track
			boolean refreshTrack = "action_refresh".equals(intent.getAction());
			
			// When the floating helper has no last intent, a backup description in the extras
			// (class name, action, bundle) is rebuilt into one, so later floating actions and the
			// lyrics receiver have an intent to read.
			if(FloatingHelper.getLastIntent() == null && (intent.getBundleExtra("backup_intent_bundle") != null || intent.getStringExtra("backup_intent_action") != null)){
				Intent backupIntent = new Intent();
				
				if(intent.getStringExtra("backup_intent_class") != null){
					backupIntent.setClassName(getApplicationContext(), intent.getStringExtra("backup_intent_class"));
				}
				
				backupIntent.setAction(intent.getStringExtra("backup_intent_action"));
				if (intent.getBundleExtra("backup_intent_bundle") != null) {
					backupIntent.putExtras(intent.getBundleExtra("backup_intent_bundle"));
				}
				FloatingHelper.setLastIntent(backupIntent);
			}

			if ("action_notification_toggle_favs".equals(intent.getAction())) {
				if(FloatingHelper.isShowing()){
					FloatingHelper.floatingWindow.toggleFavourites();
				}
				else {
					AnalyticsHelper.logFloatingEvent("floating", "menu", "favourites", null);
					MXMCoreTrack track = intent.getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT");

					if(track == null){
						return;
					}

					// Without an account, favourites are capped: preference 9 counts them, and a
					// toggle is allowed only while the count is below the config value
					// mxm_fav_limit_force_login. Example: with limit 5 and count 4, starring is
					// allowed and the count becomes 5; the next toggle, even an unstar, opens the
					// login screen instead.
					int favs_cnt = (Integer) MxmApplication.getPreferenceStore().getSetting(9);
					
					if(UserAccountManager.hasSelectedAccount(this) || favs_cnt < (Integer) ConfigManager.getValue("mxm_fav_limit_force_login")){
						final boolean star = !track.isStarred();

						favs_cnt += (star ? 1 : -1);
						
						MxmApplication.getPreferenceStore().setValue(9, favs_cnt, true);
						MxmApplication.getPreferenceStore().save();
						
						// time stays 0 when unstarring, so the stored timestamp is reset along
						// with the flag.
						long time = 0;
						
						ContentValues values = new ContentValues();
						if(star){
							time = System.currentTimeMillis();
						}

						values.put("track_starred", star ? 1 : 0);
						values.put("track_starred_timestamp", time);

						if(UserAccountManager.hasSelectedAccount(this)){
							if(star){
								CrowdProfileHelper.addFavourite(this, track.getTrackId());
							}
							else{
								CrowdProfileHelper.removeFavourite(this, track.getTrackId());
							}
						}
						
						if(star){
							AnalyticsHelper.logEvent("view.lyrics.favorite.add");
						}
						else{
							AnalyticsHelper.logEvent("view.lyrics.favorite.remove");
						}

						track.setStarred(star, time);

						// Created lazily; the update completes asynchronously in onUpdateComplete,
						// which receives the track as its cookie.
						if(queryHandler == null){
							queryHandler = new TrackQueryCallbacks(getContentResolver(), this);
						}
						
						queryHandler.startUpdate(1, track, MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(track.getTrackId())), values, null, null);
					}
					else{
						// Over the limit, the login screen is opened from the service context with
						// extras naming the floating favourites source, and ViewUtils closes the
						// system dialogs.
						Intent login = new Intent(context, LoginActivity.class);
						login.putExtra("com.landalor.android.ui.phone.MXMLoginActivity.DIALOG_TYPE", LoginActivity.DialogType.LOG_IN.ordinal());
						login.putExtra("com.landalor.android.ui.phone.MXMLoginActivity.SOURCE",
								"com.landalor.android.ui.phone.MXMLoginActivitycom.musixmatch.android.ui.phone.MXMLoginActivity.SOURCE.FLOATING_FAVS");
						login.putExtra("fromFloating", true);
						login.putExtra("com.landalor.android.ui.phone.MXMLoginActivity.EXTRA_ANALYTICS_SOURCE", "add_favorite");
						login.putExtra("com.landalor.android.ui.phone.MXMLoginActivity.EXTRA_ANALYTICS_CONTEXT", "floating");
						login.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						
						ViewUtils.startActivitySafely(context, login);
						ViewUtils.closeSystemDialogs(this);
					}
				}

				// The favourite, share and music-id actions each restart the timer and return,
				// which skips the lastIntent reset at the end.
				startShutDownTimer();
				return;
			} else if ("action_notification_share".equals(intent.getAction())) {
				if(FloatingHelper.isShowing()){
					FloatingHelper.floatingWindow.share();
				}
				else {
					AnalyticsHelper.logFloatingEvent("floating", "menu", "share", null);
					try{
						MXMCoreTrack track = intent.getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT");

						if(track != null){
							ShareManager.shareTrack(this, "", track);
						}
					}
					catch(Exception ex){
						AppLogger.warnWithThrowable("ScrobblerService", "Problem on notification-action share", ex);
					}
				}
				
				ViewUtils.closeSystemDialogs(this);
				startShutDownTimer();
				return;
			} else if ("action_notification_musicid".equals(intent.getAction())) {
				//se e' gia' attiva lancio refresh
				if(FloatingHelper.isShowing()){
					FloatingHelper.floatingWindow.openMusicId();
				}
				else {
					// Without a visible window, the music-id request rides as an extra on the
					// intent that opens the floating window.
					intent.putExtra("UltronHelper_open_musicid", true);
					handleFloatingIntent(intent);
				}
				
				ViewUtils.closeSystemDialogs(this);
				startShutDownTimer();
				return;
			} else if (clearNotificationAction.equals(intent.getAction())) {//clear notification
				// Unlike the other actions, this branch does not return, so it reaches the final
				// lastIntent reset; cancelNotification restarts the timer.
				cancelNotification();
			} else if (intent
					.getIntExtra("requestCode", 0) == 666
					|| intent.getIntExtra("requestCode", 0) == 999
					|| isFromFloatingOrFastTrack(intent)) {
				// Request codes 666 and 999 mark intents aimed back at this service; 666 is the
				// one showNotification builds.
				handleFloatingIntent(intent);
			} else if (intent.getAction() != null
					&& intent.getAction().length() > 0) {

				// Any other non-empty action is a now-playing event. The source label comes from
				// lastIntent and stays null when no intent has been accepted since the last one
				// processed.
				String source = null;
				
				if(lastIntent != null) {
					source = isFromNotification(lastIntent) ? "notification" : "media_intent";				
				}
				
				// A refresh replays the last saved scrobble intent, and with none saved there is
				// nothing to refresh.
				if(refreshTrack) {
					if (lastNotificationIntent == null) {
						startShutDownTimer();
						return;
					}
					intent = lastNotificationIntent;
				}

				// The calling package is taken from the intent only when none is known or it is
				// com.android.music, so a package already set, for example by isLowerPriority, is
				// kept.
				if (callingAppPackage == null
						|| TextUtils.isEmpty(callingAppPackage)
						|| callingAppPackage.equals("com.android.music")) {
					callingAppPackage = intent
							.getStringExtra("app_package");
				}

				final String currentTrackNameLocal = intent.getStringExtra("track");
				final String currentArtistNameLocal = intent.getStringExtra("artist");
				final boolean playing = intent.getBooleanExtra("playing", true);
				final String currentSpotifyTrackIdLocal = intent.getStringExtra("spotify_track_id");
				// -1 marks an absent duration, position or timestamp.
				final long duration = intent.getLongExtra("duration", -1);
				final long last_position = intent.getLongExtra("last_position",	-1);
				final long last_position_timestamp = intent.getLongExtra("last_position_timestamp",	-1);
				// The force flag is read and then cleared on the intent object itself, so a later
				// refresh that replays the same object does not force a reload again.
				boolean forceRefresh = intent.getBooleanExtra("scrobbler_force_reload_macro", false);
				intent.putExtra("scrobbler_force_reload_macro", false);
				// Deeplinking counts only when the calling package is this app itself.
				boolean fromSpotifyDeeplinking = intent.getBooleanExtra("MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING", false)
						&& !TextUtils.isEmpty(callingAppPackage) && callingAppPackage.equals(MxmApplication.getOwnPackageName());

				AppLogger.info("ScrobblerService", "------ INTERNAL SOURCE: " + intent.getStringExtra("internal_source")
						+ " ------ calling app package: " + callingAppPackage);
				
				// A blank track name is treated as no track: the names are cleared, position,
				// timestamp and duration are set to -1, play state to false, the state is
				// persisted and the notification cancelled.
				if (StringHelper.isBlank(currentTrackNameLocal)) {
					currentTrackName = null;
					currentArtistName = null;
					currentSpotifyTrackId = null;
					lastPosition = -1;
					lastPositionTimestamp = -1;
					lastDuration = -1;
					isPlaying = false;
					AppLogger.info("ScrobblerService", "no track info, exiting");
					saveStaticState();
					cancelNotification();

					return;
				}

				MXMCoreTrack lastScrobbledMxmTrack = null;
				ModelTrack lastScrobbledModelTrack = MxmApplication.getCurrentTrack();

				if (lastScrobbledModelTrack != null) {
					lastScrobbledMxmTrack = lastScrobbledModelTrack.getTrack();
				}

				AppLogger.info("ScrobblerService", "fromSDK -> " + fromSdk);
				AppLogger.info("ScrobblerService", "isPlaying -> " + playing);
				AppLogger.info("ScrobblerService", "firstScrobbleRun -> " + firstScrobbleRun);

				String currentArtist = MxmApplication.getCurrentArtist();
				String currentTitle = MxmApplication.getCurrentTitle();

				// Same-song detection compares the names published by the last setCurrentTrack
				// with the incoming extras; it is skipped for refreshes, forced reloads, the first
				// event handled in this process and when no current track exists.
				boolean equalLatestNotification = !refreshTrack
						&& !firstScrobbleRun
						&& !forceRefresh
						&& lastScrobbledMxmTrack != null
						&& !StringHelper.isBlank(currentArtist)
						&& currentArtist.equals(currentTrackNameLocal)
						&& currentTitle != null
						&& currentArtistNameLocal != null
						&& currentTitle.equals(
						currentArtistNameLocal);

				// Same song: only play state, position and duration are updated, persisted and
				// broadcast as external_scrobbler_event within the app, plus a wear update, and no
				// lookup starts. SDK and deeplink requests still go through handleScrobble with
				// the cached track, so the client gets an answer.
				if (equalLatestNotification) {
					AppLogger.info("ScrobblerService", "SAME SONG!");

					currentTrackName = currentTrackNameLocal;
					currentArtistName = currentArtistNameLocal;
					currentSpotifyTrackId = currentSpotifyTrackIdLocal;
					isPlaying = playing;
					lastDuration = duration;
					lastPosition = last_position;
					lastPositionTimestamp = last_position_timestamp;

					saveStaticState();

					Intent ssintent = new Intent("external_scrobbler_event");
					ssintent.putExtra("external_scrobbler_event_is_playing", isPlaying);
					ssintent.putExtra("external_scrobbler_event_position", lastPosition);
					ssintent.putExtra("external_scrobbler_event_timestamp", lastPositionTimestamp);
					ssintent.setPackage(getPackageName());
					sendBroadcast(ssintent);
					
					//invio intent al wear
					AndroidWearService.sendScrobblerUpdateNotification(this, callingAppPackage, lastScrobbledModelTrack, isPlaying,
							lastScrobbledMxmTrack.getTrackLength(), lastPosition, lastPositionTimestamp);

					AppLogger.info("ScrobblerService", "SPOTODIO " + last_position);
					if (lastScrobbledModelTrack.getTrack() != null) {
						lastScrobbledModelTrack.getTrack().setArtistLocalName(currentArtistName);
						lastScrobbledModelTrack.getTrack().setTrackLocalName(currentTrackName);
					}
					if (!fromSdk && !fromSpotifyDeeplinking) {
						startShutDownTimer();
					} else {
						handleScrobble(lastScrobbledModelTrack, false, !fromSdk, fromSpotifyDeeplinking);
					}

					lastIntent = null;
					return;
				}

				AppLogger.info("ScrobblerService", "equalLatestNotification -> "
						+ equalLatestNotification + " currentTrackNameLocal -> "
						+ currentTrackNameLocal);

				// Intents that do not come from the SDK remove the current notification before any
				// lookup, and a paused player ends processing here, with only the timer restarted.
				firstScrobbleRun = false;
				if(fromSdk == false){
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(66021552);
					notificationShown = false;

					if (playing == false) {
						startShutDownTimer();
						return;
					}
				}

				//torno a salvare l'ultima notifica
				lastNotificationIntent = intent;

				// Early exit if equals
				if (!refreshTrack && !forceRefresh && !fromSdk && !fromSpotifyDeeplinking && currentTrackName != null) {
					// The same track and artist as the fields already hold, with no refresh,
					// force, SDK or deeplink reason, leaves nothing to do.
					if (currentTrackName.equals(currentTrackNameLocal) && currentArtistName != null && currentArtistName.equals(currentArtistNameLocal) ) {
						startShutDownTimer();
						return;
					}
				}

				currentTrackName = currentTrackNameLocal;
				currentArtistName = currentArtistNameLocal;
				currentSpotifyTrackId = currentSpotifyTrackIdLocal;
				isPlaying = playing;
				lastDuration = duration;
				lastPosition = last_position;
				lastPositionTimestamp = last_position_timestamp;

				saveStaticState();

				// The clause always ends with " AND ", and the substring below removes those 5
				// characters. Example: a track name alone gives "tracks.track_local_title=? AND ",
				// which becomes "tracks.track_local_title=?" with one argument; with an artist,
				// both conditions remain and whereArgs has two entries.
				String where = "tracks.track_local_title"
						+ "=? AND ";
				final String[] whereArgs = StringHelper.isBlank(currentArtistName) ? new String[1] : new String[2];
				whereArgs[0] = currentTrackName;
				if (!StringHelper.isBlank(currentArtistName)) {
					whereArgs[1] = currentArtistName;
					where += "tracks.track_local_artist_title"
							+ "=? AND ";
				}

				if (where.length() > 0) {
					where = where.substring(0, where.length() - 5);
				}

				// SDK requests turn the scrobbling source off, so fetches are tagged sdk and
				// handleScrobble replies instead of notifying.
				usesScrobblingSource = !fromSdk;
				if (!fromSdk && !fromSpotifyDeeplinking && !isPlaying) {
					currentTrackName = null;
					currentArtistName = null;
					currentSpotifyTrackId = null;
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(66021552);
					notificationShown = false;
					startShutDownTimer();
				} else {//gestione traccia: fetch se serve, altrimenti mostra floating/notify
					// The cursor opened here is handed to TrackLoadTask, which closes it; if the
					// normal query throws, a search-URI query with the same clause is used
					// instead.
					Cursor cursor = null;

					try {
						cursor = queryTrackCursor(where, whereArgs);
					}
					catch(Exception ex){
						cursor = getContentResolver().query(MusixmatchContract.TracksTable.buildSearchUri("nothing"), ModelTrack.TrackColumns.projection,
								where, whereArgs, "tracks.track_id DESC");
						AppLogger.errorWithThrowable("ScrobblerService", "Cursor Exception", ex);

					}

					// Only one load runs at a time: the previous task is cancelled before the new
					// one starts, and its remaining steps return at their isCancelled checks.
					if (trackLoadTask != null) {
						trackLoadTask.cancel(true);
					}

					trackLoadTask = (TrackLoadTask) AsyncTaskUtils.executeOnThreadPool(
									new TrackLoadTask(fromSpotifyDeeplinking, source), new Cursor[]{cursor});
				}
			}
			else {
				startShutDownTimer();
			}
			
			// Clearing lastIntent means the next onStart seeds it with its own intent before the
			// priority check.
			lastIntent = null;
		}
	}

	/**
	 * Query track cursor, switching to the stored translation when one exists for the selected language.
	 *
	 * @param where
	 * @param whereArgs
	 * @return 
	 */
	private Cursor queryTrackCursor(String where, String[] whereArgs) {
		// Returns either the newest matching tracks row (ordered by track_id DESC) or, when a
		// stored translation exists for the selected language and that track, a translation cursor
		// instead; the caller owns whichever cursor comes back.
		Cursor cursor = getContentResolver().query(MusixmatchContract.TracksTable.contentUri,
				ModelTrack.TrackColumns.projection,
				where, whereArgs, "tracks.track_id DESC");
		
		if (cursor != null && cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {//ho una traccia in DB
				// Column 2 of the track projection is read as the track id for the translation
				// lookup.
				long trackId = cursor.getLong(2);
	
				if (!TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(context))) {//ho la traduzione abilitata
					Cursor cTranslations = getContentResolver().query(MusixmatchContract.TranslationsTable.contentUri,
							new String[]{"count(*)"},
							"language=? AND mxm_track_id=?",
							new String[]{TranslationsHelper.getCurrentLanguage(context), String.valueOf(trackId)},
							null);
					
					if (cTranslations != null) {
						cTranslations.moveToFirst();
						boolean foundTranslation = cTranslations.getInt(0) > 0;
						cTranslations.close();
								
						if (foundTranslation) {
							// The track cursor is closed before the translation cursor replaces
							// it, so only one cursor reaches the caller; TrackLoadTask recognises
							// this cursor by its column count.
							cursor.close();
							//se ho una traduzione in DB correggo il cursore
							return getContentResolver().query(MusixmatchContract.TranslationsTable.buildUri(String.valueOf(-1L), String.valueOf(trackId), TranslationsHelper.getCurrentLanguage(context)),
									MXMTranslation.TranslationColumns.PROJECTION, null , null,
									"translations._id DESC");
						}
					}
				}
			}
		}
		
		return cursor;
	}

	/**
	 * Fetch and store lyrics.
	 *
	 * @param refresh refresh lyrics
	 * @param track The model track object
	 * @param asyncTask The current async task thread
	 * @param fromFloating The request is coming from floating
	 * @param source
	 */
	private void fetchAndStoreLyrics(boolean refresh, ModelTrack track,
									 TrackLoadTask asyncTask, boolean fromFloating, String source) {
		// When offline, the method returns at once and leaves the ModelTrack unfilled.
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			return;
		}

		MXMCoreTrack m = null;

		// With refresh set, a clone of the current track is kept and later copied onto the fetched
		// result; the only call in this service passes false.
		if (refresh) {
			try {
				m = (MXMCoreTrack) track.getTrack().clone();
			} catch (CloneNotSupportedException e) {
				//this will never occur
			}
		}

		// Optional parameters are added only when known, namely the current track's external id
		// from the intent and the calling package; with neither, null is passed.
		HashMap<String, Object> optionalParameters = null;
		if (currentSpotifyTrackId != null) {
			optionalParameters = new HashMap<>();
			optionalParameters.put("track_spotify_id", currentSpotifyTrackId);
		}
		if (!TextUtils.isEmpty(callingAppPackage)) {
			if (optionalParameters == null) {
				optionalParameters = new HashMap<>();
			}
			optionalParameters.put("scrobbling_package", callingAppPackage);
		}

		MXMTurkey turkey = new MXMTurkey(
				usesScrobblingSource ? "scrobbling" : "sdk",
				!(fromFloating || FloatingHelper.isShowing()) ? RequestPriority.BACKGROUND
						: RequestPriority.FOREGROUND
		);

		if (!TextUtils.isEmpty(source)) {
			turkey.addTag(source);
		}

		// The lookup uses the names and duration the player reported, with -1 in place of a track
		// id, and a priority that depends on the floating window or the deeplink flag.
		MacroCrowdLyricsHandler macroCrowdLyricsHandler = MxmApplication.getLyricsFetcher().fetchMacro(
				context, -1L,
				currentTrackName, currentArtistName, null, lastDuration, null,
				false, 0,
				track.getTrack().getTrackConfidence(), optionalParameters, turkey);

		// A null handler leaves the track unfilled, and handleScrobble then treats it as missing
		// data.
		if (macroCrowdLyricsHandler != null) {
			track.setTrack(macroCrowdLyricsHandler.getTrack());
			track.setLyrics(macroCrowdLyricsHandler.getLyrics());
			track.setSnippet(macroCrowdLyricsHandler.getSnippet());
			track.setArtist(macroCrowdLyricsHandler.getArtist());

			//traduzioni
			if (!TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(context)) &&
					track.getTrack().getTranslations() != null) {

				MXMTranslationsList translationsList = track.getTrack().getTranslations();

				// Same translation selection as in TrackLoadTask, but with no table check: the
				// complete translation is fetched and inserted straight away.
				if (!TextUtils.equals(translationsList.getSourceLanguage(), TranslationsHelper.getCurrentLanguage(context))) {
					MXMTranslationsList.Translation selectedTranslation = null;

					for (MXMTranslationsList.Translation translation : translationsList.getTranslations()) {
						if (translation.toLanguage.equals(TranslationsHelper.getCurrentLanguage(context)) &&
								TranslationsHelper.isTranslationComplete(translation)) {

							selectedTranslation = translation;
							break;
						}
					}

					if (selectedTranslation != null) {
						//fetcho la traduzione
						MXMCoreTranslation translation = MxmApplication.getLyricsFetcher()
								.getTranslationsWithFlag(
										context,
										track.getTrack().getTrackId(),
										TranslationsHelper.getCurrentLanguage(context),
										true,
										new MXMTurkey("playing", RequestPriority.FOREGROUND)
								).getData();

						if (translation != null && !TextUtils.isEmpty(translation.getJson())) {
							ContentValues cv = new ContentValues();
							cv.put("mxm_track_id", track.getTrack().getTrackId());
							cv.put("mxm_artist_id", track.getTrack().getArtistId());
							cv.put("original_language", translationsList.getSourceLanguage());
							cv.put("language", TranslationsHelper.getCurrentLanguage(context));
							cv.put("translation_raw", translation.getJson());

							//inserisco in DB
							getContentResolver().insert(MusixmatchContract.TranslationsTable.contentUri, cv);
							track.setTranslation(new MXMTranslation(translation));
						}
					}
				}
			}
		}

		// Cancellation is checked before each database write, so a superseded task does not store
		// its result.
		if (asyncTask.isCancelled()) {
			return;
		}

		if (track.getTrack() != null) {

			final MXMCoreTrack result = track.getTrack();

			result.setArtistLocalName(currentArtistName);
			result.setTrackLocalName(currentTrackName);

			if(m != null){
				result.copyFrom(m, false);
			}

			//in questa modalita' se trovo la traccia in macrocrowd nell'update la inserisco
			ContentValues cv = track.toContentValues(-1L, -1L, -1L, true);
			ContentOperation operation = new ContentOperation(1, MusixmatchContract.TracksTable.contentUri, cv, result.getTrackName() + " - " + result.getTrackId());
			boolean updated = false;

			if (cv != null) {//aggiorno anche il dto correlato
				if (asyncTask.isCancelled()) {
					return;
				}

				try {
					int rows = getApplicationContext().getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(result.getTrackId())),
							operation.getValues(), null, null);

					updated = rows != 0;

					if (updated == false) {
						//track not updated, saving to local DB
						if (asyncTask.isCancelled()) {
							return;
						}

						getApplicationContext().getContentResolver().insert(operation.getUri(), operation.getValues());
					}
				} catch (Exception ex) {
					AppLogger.errorWithThrowable("ScrobblerService", "Crash while updating/inserting track", ex);
				}
			}

			//cache artist
			if (track.getArtist() != null && track.getArtist().isSuccessful()) {
				// Only successful artist responses are cached.
				ArtistCache.getInstance().cacheArtist(context, track.getArtist());
			}
		} else {// controllo se devo cancellare la traccia 
			if (asyncTask.isCancelled()) {
				return;
			}

			try {
				if (track.getTrack() == null) {
					return;
				}

				final MXMCoreTrack result = track.getTrack();
				result.setArtistLocalName(currentArtistName);
				result.setTrackLocalName(currentTrackName);

				if(m != null){
					result.copyFrom(m, false);
				}

				if (track.toContentValues(-1L, -1L, -1L, true) == null) {
					return;
				}

				if (asyncTask.isCancelled()) {
					return;
				}
				
				//clear cache
				try {
					if (getApplicationContext().getContentResolver().delete(
							MusixmatchContract.TracksTable.buildTrackUri(null,
									String.valueOf(result.getTrackId())), null,
							null) > 0) {
						AppLogger.warn("ScrobblerService", "Cleared a lyrics (" + result.getTrackName() + ") from the db after received a missingLyrics for this song!");
					}
				} catch (Exception ex) {
					AppLogger.errorWithThrowable("ScrobblerService", "Crash while deleting a missing lyrics reference from db", ex);
				}

			} catch (Exception ex) {//can ignore
				AppLogger.warnWithThrowable("ScrobblerService", "Problem checking for wrong cached version of the lyrics", ex);
			}
		}
	}

	/**
	 * Save the static play state.
	 */
	@SuppressLint("ApplySharedPref")
	private void saveStaticState() {
		// Writes play state, position and timestamp with commit, which writes synchronously on the
		// calling thread; duration is not saved.
		try {
			AppLogger.info("ScrobblerService", "Saving Scrobbler static state...");
			SharedPreferences.Editor editor = getSharedPreferences("ScrobblerService.static_state_pref", ConfigManager.getPrefsMode())
					.edit();
			editor.putBoolean("ScrobblerService.static_state_pref.last_play_state", isPlaying);
			editor.putLong("ScrobblerService.static_state_pref.last_position", lastPosition);
			editor.putLong("ScrobblerService.static_state_pref.last_position_timestamp", lastPositionTimestamp);
			editor.commit();
		} catch (Exception e) {
			AppLogger.warnWithThrowable("ScrobblerService", "Problem saving static state.", e);
		}
	}

	/**
	 * Restore the static play state.
	 */
	private void restoreStaticState() {
		try {
			AppLogger.info("ScrobblerService", "Restoring Scrobbler static state...");
			SharedPreferences sharedPreferences = getSharedPreferences("ScrobblerService.static_state_pref",
					ConfigManager.getPrefsMode());
			// isPlaying is always reloaded, but position and timestamp only while lastPosition is
			// still 0; static fields survive service restarts within one process, so a live value
			// from this process is kept while a fresh process reads the saved ones.
			isPlaying = sharedPreferences.getBoolean("ScrobblerService.static_state_pref.last_play_state", false);
			if (lastPosition == 0L) {
				lastPosition = sharedPreferences.getLong("ScrobblerService.static_state_pref.last_position", 0L);
				lastPositionTimestamp = sharedPreferences.getLong("ScrobblerService.static_state_pref.last_position_timestamp", 0L);
			}
		} catch (Exception e) {
			AppLogger.warnWithThrowable("ScrobblerService", "Problem restoring static state.", e);
		}
	}
}
