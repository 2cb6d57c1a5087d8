/*
 * Forwards playback, scrobbling and music-recognition events to a connected wearable through
 * WearUtils, running each request on the IntentService worker thread. Static helpers pack track
 * data into Intent extras keyed by the PARAM_ and ModelTrackPARAM constants and start this
 * service. onHandleIntent reads the same keys back and dispatches on the action: player intents
 * carry ids and names that are resolved into a ModelTrack through TrackService.loadTrack, while
 * scrobbler and music-ID intents carry a parcelled ModelTrack. The id of the last track sent as a
 * full player notification is stored in SharedPreferences and read back by getLatestTrackId and
 * hasLatestTrack.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.service.TrackService;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

public class AndroidWearService extends IntentService
{

	public static final String	ACTION_SEND_NOTIFICATION_FROM_PLAYER					= "AndroidWearService.ACTION_SEND_NOTIFICATION_FROM_PLAYER";
											
	public static final String	ACTION_SEND_NOTIFICATION_UPDATE_FROM_PLAYER				= "AndroidWearService.ACTION_SEND_NOTIFICATION_UPDATE_FROM_PLAYER";	
											
	public static final String	ACTION_DISMISS_PLAYER_NOTIFICATION							= "AndroidWearService.ACTION_DISMISS_PLAYER_NOTIFICATION";

	public static final String	ACTION_SEND_NOTIFICATION_FROM_MUSICID						= "AndroidWearService.ACTION_SEND_NOTIFICATION_FROM_MUSICID";
																													
	/**
	 * Key of the parcelled ModelTrack read by the scrobbler and music-ID branches; the player
	 * actions send ids and names instead.
	 */
	public static final String	ModelTrackPARAM												= "ModelTrackParam";

	public static final String	ACTION_SEND_NOTIFICATION_FROM_SCROBBLER					= "AndroidWearService.ACTION_SEND_NOTIFICATION_FROM_SCROBBLER";	
																										
	public static final String	ACTION_SEND_NOTIFICATION_UPDATE_FROM_SCROBBLER				= "AndroidWearService.ACTION_SEND_NOTIFICATION_UPDATE_FROM_SCROBBLER";	

	public static final String	ACTION_DISMISS_SCROBBLING_NOTIFICATION						= "AndroidWearService.ACTION_DISMISS_SCROBBLING_NOTIFICATION";	

	/**
	 * Used both as the SharedPreferences file name and as the single key stored inside it.
	 */
	private static final String	SP_NAME_LATEST_TRACK										= "AndroidWearService.SP_NAME.SP_NAME_LATEST_TRACK";

	public static final String	ACTION_SETUP_WEAR											= "AndroidWearService.ACTION_SETUP_WEAR";

	public static final String	PARAM_IS_PLAYING											= "is_playing";
																												
	public static final String	PARAM_POSITION_TIMESTAMP									= "position_timestamp";

	public static final String	PARAM_TRACK_ID												= "track_id";

	public static final String	PARAM_ALBUM_ID												= "album_id";

	public static final String	PARAM_ARTIST_ID												= "artist_id";

	public static final String	PARAM_TRACK_NAME											= "track_name";

	public static final String	PARAM_ALBUM_NAME											= "album_name";

	public static final String	PARAM_ARTIST_NAME											= "artist_name";

	public static final String	PARAM_DURATION												= "duration";

	public static final String	PARAM_POSITION												= "position";

	public static final String	PARAM_SONG_LOCAL_PATH										= "song_local_path";

	/**
	 * Carries the action_call string given to the scrobbler senders, which the handler forwards
	 * unchanged to WearUtils; the player and music-ID paths pass null instead.
	 */
	public static final String	PARAM_CALLING_ACTION										= "calling_package";

	public AndroidWearService()
	{
		super("AndroidWearService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Starts the wear connection when the service is created, so a connection is attempted
		// before the first intent is handled.
		WearUtils.connectWear(getApplicationContext());
	}

	public static long getLatestTrackId(Context ctx) {
		// -1 is the "no latest track" sentinel: clearLatestTrack writes it and hasLatestTrack
		// compares against it, so a stored id of -1 reads as absent.
		SharedPreferences mPreferences = ctx.getSharedPreferences(SP_NAME_LATEST_TRACK, ConfigManager.getPrefsMode());
		return mPreferences.getLong(SP_NAME_LATEST_TRACK, -1);
	}

	public static boolean hasLatestTrack(Context ctx) {
		return getLatestTrackId(ctx) != -1;
	}

	public static void clearLatestTrack(Context ctx) {
		setLatestTrack(ctx, -1);
	}

	public static void setLatestTrack(Context ctx, long trackId) {
		SharedPreferences mPreferences = ctx.getSharedPreferences(SP_NAME_LATEST_TRACK, ConfigManager.getPrefsMode());
		final SharedPreferences.Editor edit = mPreferences.edit();
		edit.putLong(SP_NAME_LATEST_TRACK, trackId);
		// commit writes synchronously, so a getLatestTrackId call made after this returns sees the
		// new id.
		edit.commit();
	}

	private boolean isEmptyOrUnknown(String value) {
		// A "<unknown>" value counts as absent, so placeholder metadata from the player never
		// overwrites names loaded with the track.
		return TextUtils.isEmpty(value) || value.equals("<unknown>");
	}

	/*
	 * {@inheritDoc}
	 * 
	 * @see IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// An intent without an action has nothing to dispatch on and is dropped.
		if ((null == intent) || TextUtils.isEmpty(intent.getAction()))
			return;

		String action = intent.getAction();
		/**
		 * We start by checking the actions that we can handle.
		 */
		if (ACTION_SETUP_WEAR.equals(action))
		{
			AppLogger.info( "WearUtils", "AndroidWearService.onHandleIntent ACTION_SETUP_WEAR");
			WearUtils.connectWear(AndroidWearService.this);
			return;
		}

		// The node list is refreshed for every intent; with no wearable connected every other
		// action is dropped here, the dismiss actions included.
		WearUtils.refreshConnectedNodes(this);
		if (!WearUtils.hasConnectedWear(this))
			return;

		// Missing extras fall back to isPlaying true, duration and position 0, and timestamp -1;
		// the dismiss intents carry none of these and do not use them.
		boolean isPlaying = intent.getBooleanExtra(PARAM_IS_PLAYING, true);
		long duration = intent.getLongExtra(PARAM_DURATION, 0);
		long position = intent.getLongExtra(PARAM_POSITION, 0);
		long position_timestamp = intent.getLongExtra(PARAM_POSITION_TIMESTAMP, -1);
		if (ACTION_SEND_NOTIFICATION_FROM_PLAYER.equals(action) || ACTION_SEND_NOTIFICATION_UPDATE_FROM_PLAYER.equals(action)) {

			TrackEntry trackEntry = trackEntryFromIntent(intent);

			// trackEntryFromIntent returns -1 when PARAM_TRACK_ID was not sent, and without an id
			// nothing is loaded or sent.
			if (trackEntry.getTrackId() == -1) return; // No track id was sent

			String trackName = trackEntry.getTitle();
			String artistName = trackEntry.getArtist();
			String albumName = trackEntry.getAlbum();
			// Loads the full track for the entry; a null track, or one whose initFields() is null,
			// ends the request without sending anything.
			ModelTrack track = TrackService.loadTrack(this, trackEntry, true, false, "default", new MXMTurkey(RequestPriority.FOREGROUND));
			if (track == null || track.initFields() == null) return;

			// Intent names override the loaded ones only when they hold a real value; for example,
			// a track name of "<unknown>" keeps the name returned by loadTrack.
			if (!isEmptyOrUnknown(trackName))
				track.initFields().setTrackName(trackName);

			if (!isEmptyOrUnknown(artistName))
				track.initFields().setArtistName(artistName);

			if (!isEmptyOrUnknown(albumName))
				track.initFields().setAlbumName(albumName);

			Bitmap image = WearUtils.getCoverArt(this, track);

			// The update path sends only the play state and position, with no cover art, and
			// leaves the stored latest track unchanged.
			if (ACTION_SEND_NOTIFICATION_UPDATE_FROM_PLAYER.equals(action)) {
				WearUtils.sendPlayerPlayStateChange(this, null, track, isPlaying, duration, position, position_timestamp);
			} else if (ACTION_SEND_NOTIFICATION_FROM_PLAYER.equals(action)) {
				WearUtils.sendPlayerMetadataChange(this, null, track, image, isPlaying, duration, position, position_timestamp);
				// Records the id from the loaded track's fields, which then backs getLatestTrackId
				// and hasLatestTrack.
				setLatestTrack(this, track.initFields().getTrackId());
			}
		}
		else if (ACTION_SEND_NOTIFICATION_FROM_SCROBBLER.equals(action) || ACTION_SEND_NOTIFICATION_UPDATE_FROM_SCROBBLER.equals(action)) {
			ModelTrack track = intent.getParcelableExtra(ModelTrackPARAM);
			String action_call = intent.getStringExtra(PARAM_CALLING_ACTION);

			// A scrobbler intent without a parcelled track is dropped, whichever scrobbler action
			// it carries.
			if (track == null) return;

			if (ACTION_SEND_NOTIFICATION_FROM_SCROBBLER.equals(action)) {
				Bitmap image = WearUtils.getCoverArt(this, track);
				WearUtils.sendScrobblerMetadataChange(this, action_call, track, image, isPlaying, duration, position, position_timestamp);
			} else if (ACTION_SEND_NOTIFICATION_UPDATE_FROM_SCROBBLER.equals(action)) {
				// Play-state updates from the scrobbler send no cover art, like the player update
				// path.
				WearUtils.sendScrobblerPlayStateChange(this, action_call, track, isPlaying, duration, position, position_timestamp);
			}
		}
		else if (ACTION_SEND_NOTIFICATION_FROM_MUSICID.equals(action)) {
			ModelTrack track = intent.getParcelableExtra(ModelTrackPARAM);
			if (track == null) return;
			Bitmap image = WearUtils.getCoverArt(this, track);
			// Music-ID notifications pass null as the calling action.
			WearUtils.sendMusicId(this, null, track, image, isPlaying, duration, position, position_timestamp);
		} else if (ACTION_DISMISS_PLAYER_NOTIFICATION.equals(action)) {
			WearUtils.dismissPlayerNotification(this);
		} else if (ACTION_DISMISS_SCROBBLING_NOTIFICATION.equals(action)) {
			WearUtils.dismissScrobblingNotification(this);
		}
	}

	/**
	 * Rebuilds a TrackEntry from the extras written by startPlayerService: missing ids default to
	 * -1 and a missing duration to 0, and three constructor slots are always null.
	 */
	private TrackEntry trackEntryFromIntent(Intent intent) {
		return new TrackEntry(
		// @formatter:off
				intent.getLongExtra(PARAM_TRACK_ID, -1), 
				intent.getLongExtra(PARAM_ALBUM_ID, -1), 
				intent.getLongExtra(PARAM_ARTIST_ID, -1), 
				intent.getStringExtra(PARAM_SONG_LOCAL_PATH), 
				intent.getStringExtra(PARAM_TRACK_NAME), 
				intent.getStringExtra(PARAM_ALBUM_NAME), 
				intent.getStringExtra(PARAM_ARTIST_NAME), 
				null, 
				intent.getLongExtra(PARAM_DURATION, 0), 
				null, 
				null);
		// @formatter:on
	}

	/**
	 * Packs the track and playback state for the ACTION_SEND_NOTIFICATION_FROM_MUSICID branch,
	 * which needs a non-null track to send anything.
	 */
	public static void startMusicIdNotification(Context context, ModelTrack track, boolean isPlaying, long duration, long position, long position_timestamp)
	{
		Intent nwIntent = new Intent(context, AndroidWearService.class);
		nwIntent.setAction(ACTION_SEND_NOTIFICATION_FROM_MUSICID);
		nwIntent.putExtra(ModelTrackPARAM, track);
		nwIntent.putExtra(PARAM_IS_PLAYING, isPlaying);
		nwIntent.putExtra(PARAM_DURATION, duration);
		nwIntent.putExtra(PARAM_POSITION, position);
		nwIntent.putExtra(PARAM_POSITION_TIMESTAMP, position_timestamp);
		context.startService(nwIntent);
	}

	/**
	 * Same extras as sendPlayerNotification, but the handler sends only a play-state change and
	 * does not update the stored latest track.
	 */
	public static void sendPlayerUpdateNotification(final Context context, boolean isPlaying, long trackId, long albumId, long artistId, 
			String songLocalPath, String trackName, String artistName, String albumName, long trackDuration, long currentPlayPosition, long position_timestamp)
	{
		startPlayerService(context, ACTION_SEND_NOTIFICATION_UPDATE_FROM_PLAYER, isPlaying, trackId, albumId, artistId, songLocalPath, trackName, artistName, 
				albumName, trackDuration, currentPlayPosition, position_timestamp);
	}

	/**
	 * Full player notification: the handler loads the track, attaches cover art and stores the
	 * track id as the latest track.
	 */
	public static void sendPlayerNotification(final Context context, boolean isPlaying, long trackId, long albumId, long artistId, 
			String songLocalPath, String trackName, String artistName, String albumName, long trackDuration, long currentPlayPosition, long position_timestamp)
	{
		startPlayerService(context, ACTION_SEND_NOTIFICATION_FROM_PLAYER, isPlaying, trackId, albumId, artistId, songLocalPath, trackName, artistName, 
				albumName, trackDuration, currentPlayPosition, position_timestamp);
	}

	public static void sendScrobblerNotification(Context context, String action_call, ModelTrack track, boolean isPlaying, long duration, long position, long position_timestamp)
	{
		Intent nwIntent = new Intent(context, AndroidWearService.class);
		nwIntent.setAction(ACTION_SEND_NOTIFICATION_FROM_SCROBBLER);
		nwIntent.putExtra(ModelTrackPARAM, track);
		nwIntent.putExtra(PARAM_CALLING_ACTION, action_call);
		nwIntent.putExtra(PARAM_IS_PLAYING, isPlaying);
		nwIntent.putExtra(PARAM_DURATION, duration);
		nwIntent.putExtra(PARAM_POSITION, position);
		nwIntent.putExtra(PARAM_POSITION_TIMESTAMP, position_timestamp);
		context.startService(nwIntent);
	}

	public static void sendScrobblerUpdateNotification(Context context, String action_call, ModelTrack track, boolean isPlaying, long duration, long position, long position_timestamp)
	{
		// Any exception while building or starting the intent is printed and logged through
		// ScrobbleLogger, then swallowed.
		try
		{
			Intent nwIntent = new Intent(context, AndroidWearService.class);
			nwIntent.setAction(ACTION_SEND_NOTIFICATION_UPDATE_FROM_SCROBBLER);
			
			// Clones the track and clears the translation on the copy only, so the caller's track
			// keeps its translation.
			ModelTrack modelTrack = null;
			try {
				modelTrack = (ModelTrack) track.clone();
				modelTrack.setTranslation((MXMCoreTranslation) null);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// If cloning or clearing threw, the original track is sent instead. For example, a
			// null track makes clone throw, so modelTrack stays null, null is put as the extra,
			// and onHandleIntent returns at its track null check.
			if (modelTrack != null) {
				nwIntent.putExtra(ModelTrackPARAM, modelTrack);
			} else {
				nwIntent.putExtra(ModelTrackPARAM, track);
			}
			
			nwIntent.putExtra(PARAM_CALLING_ACTION, action_call);
			nwIntent.putExtra(PARAM_IS_PLAYING, isPlaying);
			nwIntent.putExtra(PARAM_DURATION, duration);
			nwIntent.putExtra(PARAM_POSITION, position);
			nwIntent.putExtra(PARAM_POSITION_TIMESTAMP, position_timestamp);
			context.startService(nwIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ScrobbleLogger.logException(e);
		}
	}

	private static void startPlayerService(final Context context, String action, boolean isPlaying, long trackId, long albumId, 
			long artistId, String songLocalPath, String trackName, String artistName, 
			String albumName, long trackDuration, long currentPlayPosition, long position_timestamp) {

		// A null context returns silently, before any intent is built.
		if (context == null) return;

		try
		{
			// Every extra here uses the key that trackEntryFromIntent and onHandleIntent read, so
			// the order of the puts does not matter.
			Intent nwIntent = new Intent(context, AndroidWearService.class);
			nwIntent.setAction(action);
			nwIntent.putExtra(PARAM_IS_PLAYING, isPlaying);
			nwIntent.putExtra(PARAM_TRACK_ID, trackId);
			nwIntent.putExtra(PARAM_ARTIST_ID, artistId);
			nwIntent.putExtra(PARAM_ALBUM_ID, albumId);

			nwIntent.putExtra(PARAM_TRACK_NAME, trackName);
			nwIntent.putExtra(PARAM_ARTIST_NAME, artistName);
			nwIntent.putExtra(PARAM_ALBUM_NAME, albumName);
			nwIntent.putExtra(PARAM_DURATION, trackDuration);
			nwIntent.putExtra(PARAM_POSITION, currentPlayPosition);
			nwIntent.putExtra(PARAM_SONG_LOCAL_PATH, songLocalPath);
			nwIntent.putExtra(PARAM_POSITION_TIMESTAMP, position_timestamp);
			context.startService(nwIntent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ScrobbleLogger.logException(e);
		}
	}

	/**
	 * The dismissal is handled only if a wearable is connected when the service processes it.
	 */
	public static void dismissPlayerNotification(Context context)
	{
		Intent nwIntent = new Intent(context, AndroidWearService.class);
		nwIntent.setAction(ACTION_DISMISS_PLAYER_NOTIFICATION);
		context.startService(nwIntent);
	}

}
