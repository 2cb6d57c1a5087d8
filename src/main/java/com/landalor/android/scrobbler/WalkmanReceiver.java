/*
 * Rebuilds playback for this player from two kinds of broadcast: track broadcasts carrying artist,
 * album and track names, and player-state callbacks carrying a position. Static fields hold the
 * pending track, position, duration, start time and a hash of the current song, so a state
 * callback can republish the track from an earlier track broadcast. Track broadcasts set CHANGED
 * or COMPLETE; state callbacks set CHANGED only when a position arrives.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;
import app.ui.AppLogger;

public class WalkmanReceiver extends BroadcastTrackReceiver {

	/**
	 * Keys for the track-broadcast extras, set once in the constructor.
	 */
	private final String albumKey;
	private final String artistKey;
	private final String trackKey;
	private final String positionKey;
	private final String durationKey;
	private final String positionChangedAction;
	private final String stateIdleName;
	private final String stateSeekDoneName;
	/**
	 * trackPosition -1 means no position is known for the current song; lastHash -1 means no song
	 * has been seen yet.
	 */
	private static int trackPosition = -1;
	private static int trackDuration;
	private static int lastHash = -1;
	private static TrackInfo pendingTrack;
	private static long startTime;
	private boolean playing;

	public WalkmanReceiver() {
		super("com.sonyericsson.music.TRACK_COMPLETED", "com.sonyericsson.music", "Sony Walkman");
		albumKey = "ALBUM_NAME";
		artistKey = "ARTIST_NAME";
		trackKey = "TRACK_NAME";
		positionKey = "TRACK_POSITION";
		durationKey = "TRACK_DURATION";
		positionChangedAction = "com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED";
		stateIdleName = "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_IDLE";
		stateSeekDoneName = "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_SEEK_DONE";
	}

	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		// A missing action, extras or context makes the call a no-op.
		if (action == null || extras == null || context == null)
			return;

		if ("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE".equals(action)) {
			// Republishes the last track broadcast's state first; pendingTrack is null if none has
			// arrived.
			trackInfo = pendingTrack;
			setDuration(trackDuration);
			setLastPosition(trackPosition);
			setLastPositionTimestamp(startTime);

			// A position extra of -1, or none at all, means no new position; otherwise e.g. 42000
			// is stored with the current time T, so later broadcasts reuse 42000 at timestamp T.
			int pos = extras.getInt("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED", -1);
			if (pos != -1) {
				trackInfo = pendingTrack;
				trackPosition = extras.getInt("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED", -1);
				setLastPosition(trackPosition);
				startTime = System.currentTimeMillis();
				setLastPositionTimestamp(startTime);
				setPlayState(PlayState.CHANGED);
			}

			// Only seek-done or idle states get through; any other state, including a missing one,
			// ends in IllegalArgumentException after the values above are already set.
			boolean seekDoneOrIdle = "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_SEEK_DONE"
					.equals(extras.getString("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE"))
					|| "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_IDLE"
							.equals(extras.getString("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE"));
			if (!seekDoneOrIdle)
				throw new IllegalArgumentException("avoiding multiple message");
		} else {
			String artist = extras.getString(artistKey);
			String album = extras.getString(albumKey);
			String track = extras.getString(trackKey);
			if (artist == null || track == null)
				throw new IllegalArgumentException("null track values");

			// The hash detects a song change; a null album joins as the text null. A different
			// hash resets trackPosition to -1, so the next TRACK_STARTED begins at 0.
			int hash = (artist + album + track).hashCode();
			if (lastHash != -1 && lastHash != hash) {
				trackPosition = -1;
				AppLogger.verbose("SonyWalkman", "Changing song to: " + track);
			}
			lastHash = hash;

			// create the track info object
			trackInfo = new TrackInfo(track, artist, album);
			setPlayState(PlayState.CHANGED);

			// default to playing
			pendingTrack = trackInfo;
			// Every track broadcast starts as playing; only the pause and skip actions below clear
			// it.
			trackInfo.playing = true;
			trackInfo.hasPlayingFlag = true;

			if ("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED".equals(action)) {
				// TRACK_STARTED resumes from the saved position for the same song, else from 0,
				// and restarts the clock.
				trackDuration = extras.getInt("TRACK_DURATION");
				if (trackPosition == -1) {
					trackPosition = 0;
					setLastPosition(0L);
				} else {
					setLastPosition(trackPosition);
				}
				startTime = System.currentTimeMillis();
				setLastPositionTimestamp(startTime);
			} else if ("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED".equals(action)) {
				// On pause the reported position and current time are saved for the next state
				// callback or start.
				trackPosition = extras.getInt(positionKey);
				setLastPosition(trackPosition);
				startTime = System.currentTimeMillis();
				setLastPositionTimestamp(startTime);
				trackInfo.playing = false;
			} else if ("com.sonyericsson.music.playbackcontrol.ACTION_SKIPPED".equals(action)) {
				trackInfo.playing = false;
				// A skip forgets the position and reports COMPLETE; TRACK_COMPLETED keeps the
				// position.
				trackPosition = -1;
				setPlayState(PlayState.COMPLETE);
			} else if ("com.sonyericsson.music.TRACK_COMPLETED".equals(action)) {
				setPlayState(PlayState.COMPLETE);
			}
			// Any other action reaches here with only the CHANGED state and the stored duration.
			setDuration(trackDuration);
			playing = trackInfo.playing;
		}
	}
}
