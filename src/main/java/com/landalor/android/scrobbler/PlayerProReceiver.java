/*
 * Gives BroadcastTrackReceiver this player's strings; all intent handling comes from the base
 * class.
 */
package com.landalor.android.scrobbler;

import app.ui.BroadcastTrackReceiver;

public class PlayerProReceiver extends BroadcastTrackReceiver {
	
	public PlayerProReceiver() {
		super("com.tbig.playerprotrial.playbackcomplete", "com.tbig.playerprotrial", "PlayerPro Music Player");
	}
	
}
