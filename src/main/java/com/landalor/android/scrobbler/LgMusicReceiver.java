/*
 * Only passes this player's strings to the base receiver, which does all parsing.
 */
package com.landalor.android.scrobbler;

import app.ui.BroadcastTrackReceiver;

public class LgMusicReceiver extends BroadcastTrackReceiver {
	public LgMusicReceiver() {
		super("com.lge.music.endofplayback", "com.lge.music", "LG Music Player");
	}
}
