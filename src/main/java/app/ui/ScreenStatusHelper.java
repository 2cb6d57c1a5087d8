/*
 * Reports screen-on and screen-off changes to registered listeners through one broadcast receiver
 * held in static state. The receiver is registered on the application context when the first
 * listener is added and unregistered when removal empties the list. isScreenOn answers a single
 * query through a PowerManager that is fetched on the first call and then reused. The listener
 * list is copy-on-write, so adding or removing listeners while a broadcast is being delivered does
 * not disturb the loop.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenStatusHelper {

	private static String TAG = "ScreenStatusHelper";
	
	public static interface ScreenStatusListener {
		void onScreenStatusChanged(boolean isOn);
	}
	
	private static CopyOnWriteArrayList<ScreenStatusListener> listeners = new CopyOnWriteArrayList<ScreenStatusHelper.ScreenStatusListener>();
	private static PowerManager powerManager;	
	private static BroadcastReceiver screenReceiver = new ScreenReceiver();
	
	public static boolean isScreenOn(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context can't be null");
		} else if (powerManager == null) {
			initPowerManager(context);
		}
		return powerManager.isScreenOn();
	}
	
	public static void addListener(Context context, ScreenStatusListener listener) {
		if (context == null || listener == null) return;
		AppLogger.info(TAG, "addListener");
		// Registering only on the empty-to-non-empty transition keeps the single receiver
		// registered once, however many listeners join.
		if (listeners.isEmpty()) {
			registerScreenReceiver(context);
		}
		listeners.add(listener);
	}
	
	public static void removeListener(Context context, ScreenStatusListener listener) {
		AppLogger.info(TAG, "removeListener");
		listeners.remove(listener);
		// Unregisters whenever the list is empty after removal, including when the listener was
		// not in the list.
		if (listeners.isEmpty()) {
			unregisterScreenReceiver(context);
		}
	}
	
	private static void initPowerManager(Context context) {
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	}
	
	private static IntentFilter createScreenFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		return filter;
	}
	
	private static void registerScreenReceiver(Context context) {
		// Register and unregister both go through the application context, so the pair matches
		// even if listeners pass different activity contexts.
		context.getApplicationContext().registerReceiver(screenReceiver, createScreenFilter());
	}
	
	private static void unregisterScreenReceiver(Context context) {
		context.getApplicationContext().unregisterReceiver(screenReceiver);
	}
	
	static class ScreenReceiver extends BroadcastReceiver {
		private ScreenReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			final boolean screenStatus = (intent.getAction() == Intent.ACTION_SCREEN_ON);
			synchronized (listeners) {
				for (ScreenStatusListener listener : listeners) {
					listener.onScreenStatusChanged(screenStatus);
				}
			}
		}
	}
	
}
