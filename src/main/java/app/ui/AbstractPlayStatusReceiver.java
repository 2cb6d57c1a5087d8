package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.landalor.android.scrobbler.SpotifyMusicReceiver;
import com.landalor.android.services.ScrobblerService;


/**
 * The Class AbstractPlayStatusReceiver.
 *
 */
public abstract class AbstractPlayStatusReceiver extends BroadcastReceiver {

	/** The broadcast intent. */
	private Intent broadcastIntent = null;

	/** The last position timestamp. */
	private long lastPositionTimestamp = -1L;

	/** The last position. */
	private long lastPosition = -1L;

	/** The duration. */
	private long duration;

	/** The package name. */
	private String packageName;

	/**
	 * Instantiates a new abstract play status receiver.
	 *
	 * @param packageName
	 *            the package name
	 */
	public AbstractPlayStatusReceiver(final String packageName) {
		// This package name is sent with every forwarded intent as the "app_package" extra.
		this.packageName = packageName;
	}

	/**
	 * The Class TrackInfo.
	 */
	public class TrackInfo {

		/** The ready. */
		boolean ready;

		/** The artist. */
		public String artist;

		/** The track. */
		public String track;

		/** The album. */
		public String album;

		/** The has playing flag. */
		public boolean hasPlayingFlag;

		/** The playing. */
		public Boolean playing;

		/**
		 * Instantiates a new track info.
		 *
		 * @param track
		 *            the track
		 * @param artist
		 *            the artist
		 * @param album
		 *            the album
		 */
		public TrackInfo(String track, String artist, String album) {
			this.track = track;
			this.artist = artist;
			this.album = album;
			// The job defaults to playing. The "playing" extra reads this value only when
			// hasPlayingFlag is set; otherwise it sends true.
			this.playing = true;
			this.ready = false;
		}
	}

	/**
	 * Protected {@link TrackInfo} item used to pass track data to the scrobble service.
	 */
	protected TrackInfo trackInfo;

	/**
	 * Play state is used to propagate the play state to the scrobble service.
	 */
	public enum PlayState {

		/** The start. */
		START,
		/** The resume. */
		RESUME,
		/** The pause. */
		PAUSE,
		/** The complete. */
		COMPLETE,
		/** The playlist finished. */
		PLAYLIST_FINISHED,
		/** The unknown nonplaying. */
		UNKNOWN_NONPLAYING,
		/** The changed. */
		CHANGED
	}

	/**
	 * Sets the play state.
	 *
	 * @param state
	 *            the new play state
	 */
	protected final void setPlayState(PlayState state) {
		// Call this only from processIntent. onReceive creates broadcastIntent just before that
		// call, and before the first broadcast it is null.
		broadcastIntent.putExtra("state", state.name());
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();

		// While the floating lyrics view is showing, every received broadcast sends a keep-showing
		// broadcast limited to this app's own package. This happens whether or not the action is
		// recognized.
		if (FloatingHelper.isShowing()) {
			Intent intent2 = new Intent("FloatingLyricsView_KEEP_SHOWED");
			intent2.setPackage(context.getPackageName());
			context.sendBroadcast(intent2);
		}

		if (intent != null)
			try {
				// Dumps all incoming extras at debug level. Any failure here, such as a missing
				// extras bundle, is only printed and never stops processing.
				AppLogger.debug("ABSTRACTINTENT", "-----------------------------------------------------------------------");
				AppLogger.debug("ABSTRACTINTENT", "Action: " + action);
				for (String key : intent.getExtras().keySet()) {
					Object o = intent.getExtras().get(key);
					AppLogger.debug("ABSTRACTINTENT", String.format("%s %s %s", key, (o == null ? "" : o.toString()),
							(o == null ? "" : o.getClass())));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		AppLogger.info("AbstractPlayStatusReceiver", "Arrivato uno scrobble con action -> " + action);

		// Actions are matched by exact name, prefix or suffix. A null action cannot match, so the
		// broadcast is dropped.
		if (action == null) {
			AppLogger.info("AbstractPlayStatusReceiver", "Azione null, return");
			return;
		}

		// Any action ending in playstatechanged, metachanged, playbackstatechanged or
		// metadatachanged passes, whatever its prefix. The other player actions must match exactly
		// or by prefix.
		if ((!action.equals("com.adam.aslfms.notify.playstatechanged") && !action.endsWith("playstatechanged"))
				&& (!action.endsWith("metachanged"))
				&& (!action.equals("com.spotify.mobile.android.queuechanged"))
				&& (!action.endsWith("playbackstatechanged"))
				&& (!action.endsWith("metadatachanged"))
				&& (!action.equals("net.jjc1138.android.scrobbler.action.MUSIC_STATUS"))
				&& (!action.equals("fm.last.android.metachanged"))
				&& (!action.equals("fm.last.android.playbackpaused"))
				&& (!action.startsWith("com.sonyericsson.mediaproxy.playerservice"))
				&& (!action.startsWith("com.sonyericsson.music.playbackcontrol.ACTION"))
				& (!action.equals("com.lge.music.endofplayback"))) {
			AppLogger.info("AbstractPlayStatusReceiver", "Azione non riconosciuta, return");
			return;
		}

		// A new service intent is built for each broadcast, so extras from an earlier track never
		// carry over. It must exist before processIntent so subclasses can call setPlayState.
		broadcastIntent = new Intent(context, ScrobblerService.class);
		broadcastIntent.setAction(action);

		try {
			// A subclass rejects a broadcast by throwing. The error is logged and nothing reaches
			// the service.
			processIntent(context, action, extras);
		} catch (final Exception e) {
			AppLogger.error("AbstractPlayStatusReceiver", e.toString(), e);
			return;
		}

		// A BroadcastTrackReceiver that reports isSpotify stops here after processIntent, so the
		// service is not started. If the check itself throws, a warning is logged and forwarding
		// continues.
		if (this instanceof BroadcastTrackReceiver) {
			try {
				if (((BroadcastTrackReceiver) this).isSpotify() == true)
					return;
			} catch (final Exception e) {
				try {
					AppLogger.warn("AbstractPlayStatusReceiver",
							"Problem while checking for BAD INTENTS, ignoring the check...");
				} catch (final Exception e2) {
					AppLogger.error("AbstractPlayStatusReceiver", e2.toString(), e2);
					return;
				}
			}
		}

		try {

			broadcastIntent.putExtra("app_package", packageName);

			// Add the spotify id number
			if (this instanceof SpotifyMusicReceiver
					&& ((SpotifyMusicReceiver) this).getPlayerId() != null) {
				broadcastIntent.putExtra("spotify_track_id",
						((SpotifyMusicReceiver) this).getPlayerId());
			}

			// Position and its timestamp are sent only once set to zero or more. Both start at -1.
			if (lastPosition >= 0) {
				broadcastIntent.putExtra("last_position", lastPosition);
				broadcastIntent.putExtra("last_position_timestamp", lastPositionTimestamp);
			}

			// Duration is sent only when positive; zero, the default, leaves the extra out.
			if (duration > 0) {
				broadcastIntent.putExtra("duration", duration);
			}

			// processIntent must set trackInfo. If it is null, the exception is caught below and
			// the service is not started.
			broadcastIntent.putExtra("track", trackInfo.track);
			broadcastIntent.putExtra("artist", trackInfo.artist);
			broadcastIntent.putExtra("album", trackInfo.album);
			// Without hasPlayingFlag the track is reported as playing, whatever the playing field
			// holds.
			broadcastIntent.putExtra("playing",
					trackInfo.hasPlayingFlag ? trackInfo.playing.booleanValue() : true);
			broadcastIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			broadcastIntent.putExtra("internal_source", "intent");

			if (intent != null)
				try {
					AppLogger.debug("SCROBBLER_INTENT", "-----------------------------------------------------------------------");
					for (String key : broadcastIntent.getExtras().keySet()) {
						Object o = broadcastIntent.getExtras().get(key);
						AppLogger.debug("SCROBBLER_INTENT",
								String.format("%s %s %s", key, (o == null ? "" : o.toString()),
										(o == null ? "" : o.getClass())));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			// Any exception while building or starting the service intent is only logged.
			context.startService(broadcastIntent);

			return;

		} catch (final Exception e) {
			AppLogger.error("AbstractPlayStatusReceiver", e.toString(), e);
		}
	}

	/**
	 * Gets the package name.
	 *
	 * @return the package name
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Sets the package name.
	 *
	 * @param packageName
	 *            the new package name
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Process intent.
	 *
	 * @param context
	 *            the context
	 * @param action
	 *            the action
	 * @param extras
	 *            the extras
	 * @throws IllegalArgumentException
	 *             the illegal argument exception
	 */
	public abstract void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException;

	/**
	 * Gets the last position timestamp.
	 *
	 * @return the last position timestamp
	 */
	public long getLastPositionTimestamp() {
		return lastPositionTimestamp;
	}

	/**
	 * Sets the last position timestamp.
	 *
	 * @param lastPositionTimestamp
	 *            the new last position timestamp
	 */
	public void setLastPositionTimestamp(long lastPositionTimestamp) {
		this.lastPositionTimestamp = lastPositionTimestamp;
	}

	/**
	 * Gets the last position.
	 *
	 * @return the last position
	 */
	public long getLastPosition() {
		return lastPosition;
	}

	/**
	 * Sets the last position.
	 *
	 * @param lastPosition
	 *            the new last position
	 */
	public void setLastPosition(long lastPosition) {
		this.lastPosition = lastPosition;
	}

	/**
	 * Sets the duration.
	 *
	 * @param duration
	 *            the new duration
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

}
