/*
 * Uses the inherited parser for this player's broadcasts, then sets the duration from a length
 * extra when the sender includes one.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;

public class RocketPlayerReceiver extends BroadcastTrackReceiver {
	
	public RocketPlayerReceiver() {
		super("com.jrtstudio.AnotherMusicPlayer.playstatechanged", "com.jrtstudio.AnotherMusicPlayer", "Rocket Player");
	}
	
	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		super.processIntent(context, action, extras);
		// Without the key, setDuration isn't called here.
		if (extras != null && extras.containsKey("length"))
			setDuration(extras.getLong("length"));
	}
}
