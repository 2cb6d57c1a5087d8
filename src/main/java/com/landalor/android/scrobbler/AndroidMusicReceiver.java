/*
 * Uses the base parser for this player's broadcasts, then lets the sender override the package
 * name with a "scrobbling_source" extra, or failing that an "app" extra.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;
import app.ui.AppLogger;

public class AndroidMusicReceiver extends BroadcastTrackReceiver {

	public AndroidMusicReceiver() {
		super("com.android.music.playbackcomplete", "com.android.music", "Android Music Player");
	}
	
	@Override
	public void processIntent(Context context, String action, Bundle extras)
			throws IllegalArgumentException {
		super.processIntent(context, action, extras);
		try {
			// scrobbling_source wins when both keys exist; with neither key, or a null Bundle, the
			// constructor's package is kept. Exceptions here are logged, not rethrown.
			if (extras != null)
				if (extras.containsKey("scrobbling_source")) 
					setPackageName(extras.getString("scrobbling_source"));
				else if (extras.containsKey("app")) 
					setPackageName(extras.getString("app"));
		} catch (Exception e) {
			AppLogger.warnWithThrowable("AndroidMusicReceiver", "Problem scrobbling generic", e);
		}
	}
	
}
