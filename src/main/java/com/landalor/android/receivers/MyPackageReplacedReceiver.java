/*
 * Logs receipt of a broadcast and, when MxmApplication reports a version change, sends an
 * "app_upgrade" analytics event carrying the last version name.
 */
package com.landalor.android.receivers;

import app.ui.AnalyticsHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.MxmApplication;
import app.ui.AppLogger;

public class MyPackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppLogger.debug("MyPackageReplacedReceiver", "MY_PACKAGE_REPLACED Received");

		// Any exception from the version check or the analytics call is logged as a warning and
		// swallowed, so onReceive never throws.
		try {
			if (MxmApplication.isVersionChanged()) {
				AnalyticsHelper.sendEvent("app_upgrade", null, MxmApplication.getLastVersionName(context), null);
				AppLogger.debug("MyPackageReplacedReceiver", "Logged upgrade event");
			}
		} catch (Exception e) {
			AppLogger.warnWithThrowable("MyPackageReplacedReceiver", "Unable to send upgrade event", e);
		}
	}
}
