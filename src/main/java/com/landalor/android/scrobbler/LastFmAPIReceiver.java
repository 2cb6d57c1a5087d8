/*
 * Follows one player's metachanged, playbackpaused and playbackcomplete broadcasts, keeping the
 * current track in static fields so state is shared by all instances. Each action sets a play
 * state and trackInfo. Afterwards a repeat of lastTrack within 700 ms swaps in the stored track,
 * position and timestamp. detectSource runs last on every call.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;
import app.ui.AppLogger;

public class LastFmAPIReceiver extends BroadcastTrackReceiver {

	private static boolean paused = false;
	/**
	 * None of these public static fields is assigned in this class; position, lastTimeMillis and
	 * lastTrack feed the repeat check at the end of processIntent.
	 */
	public static long lastPositionTimestamp;
	public static long position;
	public static long lastTimeMillis;
	public static TrackInfo lastTrack;
	private static TrackInfo currentTrack = null;

	public LastFmAPIReceiver() {
		super("fm.last.android.playbackcomplete", "fm.last.android", "LastFmAPI");
	}

	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		long currentTimeMillis = System.currentTimeMillis();

		// Gives the pause branch an object to write to even if no metachanged has arrived yet.
		if (currentTrack == null)
			currentTrack = new TrackInfo(null, null, null);

		if (action.equals("fm.last.android.metachanged")) {
			setPlayState(PlayState.START);
			trackInfo = new TrackInfo(extras.getString("track"), extras.getString("artist"), extras.getString("album"));
			trackInfo.playing = true;
			paused = true;
			trackInfo.playing = paused;
			trackInfo.hasPlayingFlag = true;
			currentTrack = trackInfo;
			AppLogger.verbose("LastFmAPIReceiver",
					"START | P: " + trackInfo.playing + " | "
							+ trackInfo.track);
		} else if (action.equals("fm.last.android.playbackpaused")) {
			// A pause broadcast that carries a position extra is taken as a resume; without it, as
			// a pause.
			if (extras != null && extras.containsKey("position")) {
				currentTrack.playing = true;
				setPlayState(PlayState.RESUME);
			} else {
				currentTrack.playing = false;
				setPlayState(PlayState.PAUSE);
			}
			paused = currentTrack.playing;
			trackInfo = currentTrack;
			trackInfo.hasPlayingFlag = true;
			AppLogger.verbose("LastFmAPIReceiver",
					"PAUSE/RESUME | P: " + trackInfo.playing + " | "
							+ trackInfo.track);
		} else if (action.equals("fm.last.android.playbackcomplete")) {
			trackInfo = new TrackInfo(extras.getString("track"), extras.getString("artist"), extras.getString("album"));
			trackInfo.playing = false;
			currentTrack.playing = trackInfo.playing;
			trackInfo.hasPlayingFlag = true;
			paused = currentTrack.playing;
			setPlayState(PlayState.COMPLETE);
			AppLogger.verbose("LastFmAPIReceiver",
					"STOP | P: " + trackInfo.playing + " | " + trackInfo.track);
		}

		// Example: if lastTrack matches on track, artist and album and lastTimeMillis was 400 ms
		// ago, the stored track with its position and timestamp replaces the new values; at 700 ms
		// or more, or with any null field, the new values stand.
		if (lastTrack != null && currentTimeMillis - lastTimeMillis < 700L
				&& trackInfo.track != null
				&& trackInfo.track.equals(lastTrack.track) && trackInfo.artist != null
				&& trackInfo.artist.equals(lastTrack.artist)
				&& trackInfo.album != null
				&& trackInfo.album.equals(lastTrack.album)) {
			trackInfo = lastTrack;
			setLastPosition(position);
			setLastPositionTimestamp(lastTimeMillis);
		}

		detectSource(extras);
	}
}
