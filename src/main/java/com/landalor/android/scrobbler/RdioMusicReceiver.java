/*
 * Runs the base parser, then overwrites trackInfo's playing state from the isPlaying extra, which
 * defaults to false, and marks the flag as present.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;

public class RdioMusicReceiver extends BroadcastTrackReceiver {
	
	public RdioMusicReceiver() {
		super("com.rdio.android.metachanged", "com.rdio.android", "Rdio Music Player");
	}
	
	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		super.processIntent(context, action, extras);
		trackInfo.playing = extras.getBoolean("isPlaying");
		trackInfo.hasPlayingFlag = true;
	}
}
