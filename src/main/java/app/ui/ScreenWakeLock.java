package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/** Gneric helper class to add/remove KEEP_SCREEN_ON flag when managing the screen state */
public class ScreenWakeLock {
	
	/**
	 * Shared by every activity, so at most one delayed clear is pending and a new schedule
	 * replaces it, even for a different activity.
	 */
	private static Handler handler = null;
	
	/** Add FLAG_KEEP_SCREEN_ON to the specified activity window flags */
	public synchronized static void keepScreenOn(Activity activity) {
		if (activity == null || activity.getWindow() == null) return;
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Cancels any pending delayed clear so the flag just added stays set. A null activity
		// returns before this, leaving the pending clear in place.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
	
	/** Clear FLAG_KEEP_SCREEN_ON from the specified activity window flags */
	public synchronized static void clearScreenOn(Activity activity) {
		if (activity == null || activity.getWindow() == null) return;
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
	
	/** Schedule clearScreenOn(activity) to be invoked after five seconds */
	public synchronized static void scheduleScreenOff(Activity activity) {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		} else {
			// new Handler() binds to the calling thread's Looper, so the first call must come from
			// a thread that has one.
			handler = new Handler();
		}
		handler.postDelayed(new ClearScreenFlagTask(activity), 5000L);
	}
	
	/** Static task that clears the screen on flag for the specified activity */
	static class ClearScreenFlagTask implements Runnable {
		/**
		 * Weak so the pending task doesn't keep the activity alive; if it has been collected, run
		 * does nothing.
		 */
		private WeakReference<Activity> activityRef;
		ClearScreenFlagTask(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}
		@Override
		public void run() {
			if (activityRef != null && activityRef.get() != null) {
				clearScreenOn(activityRef.get());
			}
		}
	};


}
