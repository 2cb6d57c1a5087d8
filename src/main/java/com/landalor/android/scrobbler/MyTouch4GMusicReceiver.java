/*
 * Passes this player's three strings to BroadcastTrackReceiver and inherits everything else.
 */
package com.landalor.android.scrobbler;

import app.ui.BroadcastTrackReceiver;

public class MyTouch4GMusicReceiver extends BroadcastTrackReceiver {
	public MyTouch4GMusicReceiver() {
		super("com.real.IMP.playbackcomplete", "com.real.IMP", "myTouch 4G Music Player");
	}
}
