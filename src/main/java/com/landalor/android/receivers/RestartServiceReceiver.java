/*
 * Re-enables the notification listener through NotificationListenerHelper when the app's
 * START_NOTIFICATION_LISTENER action arrives; any other action is only logged.
 */
package com.landalor.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.ui.AppLogger;
import app.ui.NotificationListenerHelper;

public class RestartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		AppLogger.debug("RestartServiceReceiver", "onReceive " + action);

		// TextUtils.equals accepts a null action, which then just fails the match.
		if (TextUtils.equals(action, "com.landalor.android.lyrify.action.START_NOTIFICATION_LISTENER")) {
			NotificationListenerHelper.enableNotificationListener(context);
		}
	}

}
