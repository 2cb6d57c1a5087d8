/*
 * Extends AbstractPlayStatusReceiver and mirrors each broadcast into one static lastTrack, shared
 * across instances, which becomes trackInfo with a RESUME or PAUSE state.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.AbstractPlayStatusReceiver;

public class ScrobbleDroidMusicReceiver extends AbstractPlayStatusReceiver {

	public static TrackInfo lastTrack;

	public ScrobbleDroidMusicReceiver() {
		super("net.jjc1138.android.scrobbler");
	}

	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		// The single static object is created once and then changed in place, so earlier trackInfo
		// references see later values.
		if (lastTrack == null)
			lastTrack = new TrackInfo(null, null, null);

		// playing defaults to false, which yields PAUSE.
		boolean playing = extras.getBoolean("playing", false);
		lastTrack.playing = playing;

		lastTrack.album = extras.getString("album");
		lastTrack.artist = extras.getString("artist");
		lastTrack.track = extras.getString("track");
		if (!playing)
			trackInfo = lastTrack;
		else
			trackInfo = lastTrack;
		trackInfo.hasPlayingFlag = true;

		setPlayState(playing ? PlayState.RESUME : PlayState.PAUSE);
	}
}
