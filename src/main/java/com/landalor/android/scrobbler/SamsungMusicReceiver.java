/*
 * Passes this player's three strings to BroadcastTrackReceiver; parsing is inherited unchanged.
 */
package com.landalor.android.scrobbler;

import app.ui.BroadcastTrackReceiver;

public class SamsungMusicReceiver extends BroadcastTrackReceiver {
	public SamsungMusicReceiver() {
		super("com.samsung.sec.android.MusicPlayer.playbackcomplete", "com.samsung.sec.android.MusicPlayer", "Samsung Music Player");
	}
}
