/*
 * Hands this player's three strings to BroadcastTrackReceiver, which performs all intent parsing.
 */
package com.landalor.android.scrobbler;

import app.ui.BroadcastTrackReceiver;

public class PerfectMediaMusicReceiver extends BroadcastTrackReceiver {
	
	public PerfectMediaMusicReceiver() {
		super("com.pliyr.musicmobi.pixi.musicplayer.playstatechanged_stopped", "com.pliyr.music", "Perfect Media Music Player");
	}
}
