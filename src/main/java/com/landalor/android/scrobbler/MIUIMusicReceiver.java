/*
 * Configures the base receiver for this player; its processIntent override only delegates to the
 * parent, so behaviour matches the inherited parser.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;

public class MIUIMusicReceiver extends BroadcastTrackReceiver {

	public MIUIMusicReceiver() {
		super("com.miui.player.playbackcomplete",
				"com.miui.player", "MIUI Music Player");
	}

	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		super.processIntent(context, action, extras);
	}
}
