/*
 * Supplies this player's strings to BroadcastTrackReceiver; parsing is entirely inherited.
 */
package com.landalor.android.scrobbler;

import app.ui.BroadcastTrackReceiver;

public class LayaMusicReceiver extends BroadcastTrackReceiver {
	public LayaMusicReceiver() {
		super("com.mjc.mediaplayer.playstatechanged_stopped", "com.mjc.mediaplayer", "Laya Music Player");
	}
}
