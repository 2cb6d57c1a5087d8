/*
 * Passes this player's three strings to BroadcastTrackReceiver; everything else is inherited.
 */
package com.landalor.android.scrobbler;

import app.ui.BroadcastTrackReceiver;

public class WinampMusicReceiver extends BroadcastTrackReceiver {
	public WinampMusicReceiver() {
		super("com.nullsoft.winamp.playbackcomplete", "com.nullsoft.winamp", "Winamp");
	}
}
