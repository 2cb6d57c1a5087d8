/*
 * Builds a TrackInfo from plain artist, album, track and isplaying extras and tags it CHANGED, or
 * COMPLETE for the playbackcomplete action.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;

public class HeroMusicReceiver extends BroadcastTrackReceiver {

	public HeroMusicReceiver() {
		super("com.htc.music.playbackcomplete", "com.htc.music", "Hero Music Player");
	}
	
	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		String artist = extras.getString("artist");
		String album = extras.getString("album");
		String track = extras.getString("track");
		// isplaying defaults to false when absent.
		boolean playing = extras.getBoolean("isplaying", false);
		// Artist and track are required, album may be null; the exception leaves trackInfo
		// untouched and goes to the caller.
		if (artist == null || track == null)
			throw new IllegalArgumentException("null track values");

		trackInfo = new TrackInfo(track, artist, album);
		trackInfo.playing = playing;
		trackInfo.hasPlayingFlag = true;
		if (action.equals("com.htc.music.playbackcomplete"))
			setPlayState(PlayState.COMPLETE);
		else
			setPlayState(PlayState.CHANGED);
	}
	
}
