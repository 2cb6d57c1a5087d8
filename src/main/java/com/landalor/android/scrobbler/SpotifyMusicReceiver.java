/*
 * Follows this player's playback-state, queue and metadata broadcasts in two package namespaces,
 * keeping the last track, position, timestamp, duration and playing flag in static fields so later
 * broadcasts can fill gaps. Each action updates trackInfo, then updatePlayback derives position,
 * player id and duration from the extras. Every call finally records through ShareUtils that a
 * scrobbler broadcast was received.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;
import app.ui.ShareUtils;
import app.ui.AppLogger;

public class SpotifyMusicReceiver extends BroadcastTrackReceiver {

	/**
	 * Static, so these values survive across receiver instances.
	 */
	private static TrackInfo lastTrack = null;
	private static long lastPositionTimestamp;
	private static long lastPosition;
	private static boolean playing = false;
	private static long lastDuration;

	public SpotifyMusicReceiver() {
		super("stopped", "com.spotify.mobile.android", "Spotify Music Player");
	}

	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		
		super.processIntent(context, action, extras);
		
		// store the previously playing song
		if (lastTrack == null) {
			// Seeded once from the base parser's result, or from an empty track if there is none.
			lastTrack = trackInfo != null ? trackInfo : new TrackInfo(null, null, null);
		}

		if ("com.spotify.mobile.android.playbackstatechanged".equals(action) || "com.spotify.music.playbackstatechanged".equals(action)) {
			// Only this action changes the shared playing flag; queue and metadata broadcasts copy
			// it onto trackInfo.
			lastTrack.playing = extras.getBoolean("playing");
			playing = lastTrack.playing;
			trackInfo = lastTrack;
			AppLogger.verbose("SpotifyMusicReceiver",
					"PLAYSTATE | P: " + trackInfo.playing + " | "
							+ trackInfo.track);
			updatePlayback(extras, false);
		} else if ("com.spotify.mobile.android.queuechanged".equals(action) || "com.spotify.music.queuechanged".equals(action)) {
			trackInfo.playing = playing;
			updatePlayback(extras, false);
			AppLogger.verbose("SpotifyMusicReceiver",
					"QUEUE | P: " + trackInfo.playing + " | "
							+ trackInfo.track);
		} else if ("com.spotify.mobile.android.metadatachanged".equals(action) || "com.spotify.music.metadatachanged".equals(action)) {
			trackInfo.playing = playing;
			// True when the new metadata names the same track as the previous one, so
			// updatePlayback can keep the stored position when the broadcast lacks one.
			boolean ignoreValues = lastTrack != null
					&& lastTrack.track != null
					&& trackInfo != null
					&& lastTrack.track.equals(trackInfo.track);
			trackInfo.hasPlayingFlag = true;
			lastTrack = trackInfo;
			updatePlayback(extras, ignoreValues);
			AppLogger.verbose("SpotifyMusicReceiver",
					"META | P: " + trackInfo.playing + " | "
							+ trackInfo.track);
		}

		if (!ShareUtils.isScrobblerReceived(context))
			ShareUtils.setScrobblerReceived(context);
	}

	private void updatePlayback(Bundle extras, boolean ignoreValues) {

		if (extras == null) {
			return;
		}

		// when matching the same track, prefer the stored values instead
		// of recalculating them
		if (ignoreValues
				&& !extras.containsKey("position")
				&& !extras.containsKey("playbackPosition")) {
			setLastPosition(lastPosition);
			setLastPositionTimestamp(lastPositionTimestamp);
		} else {
			// A missing timeSent gives 0 through getLong's default. position is preferred to
			// playbackPosition; with neither, the base class's last position is kept and then
			// copied into the statics.
			setLastPositionTimestamp(extras.getLong("timeSent"));

			if (extras.containsKey("position"))
				setLastPosition(extras.getLong("position"));
			else if (extras.containsKey("playbackPosition"))
				setLastPosition(extras.getInt("playbackPosition"));

			lastPosition = getLastPosition();
			lastPositionTimestamp = getLastPositionTimestamp();
		}

		// Only ids containing the track prefix set playerId; other ids leave it unchanged.
		if (extras.containsKey("id") && extras.getString("id").contains("spotify:track"))
			setPlayerId(extras.getString("id"));

		// Duration comes from duration as given or from length times 1000, e.g. length 215 gives
		// 215000. A zero or negative result keeps the previous lastDuration, so setDuration gets
		// the last positive value seen, or 0 before any.
		long duration;
		if (extras.containsKey("duration"))
			duration = extras.getLong("duration");
		else
			duration = extras.getInt("length") * 1000;

		if (duration > 0)
			lastDuration = duration;

		setDuration(lastDuration);
	}

	@Override
	protected void detectSpotify(Bundle extras) {
		// Overridden so spotifyTrack is always cleared, whatever the extras hold.
		spotifyTrack = false;
	}
	
	/**
	 * Instance field, unlike the static state above, so it isn't shared between receiver objects.
	 */
	private String playerId;
	
	public String getPlayerId() {
		return playerId;
	}
	
	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}
}
