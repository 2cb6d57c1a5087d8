/*
 * Produces a current time that prefers NetworkClock, then falls back to a server Date header
 * extrapolated with elapsed realtime, then to the device clock. syncTrueTime starts a background
 * task that probes NetworkClock.now(), resets the clock if the probe throws, and, when debuggable
 * is set, retries initialization up to five times. recordServerDate stores the snapshot that
 * getCurrentTime extrapolates from, and both methods lock on the class while reading or writing
 * it.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class NetworkTime {
	
	/**
	 * Only responses from these method names update the server-date snapshot; any other name is
	 * ignored.
	 */
	private static final List<String> trackedEndpoints = Arrays.asList("config.get", "event.post", "events.post");
    /**
     * Written together with lastElapsedRealtime; zero means no usable snapshot yet.
     */
    private static long lastServerDate = 0;
    private static long lastElapsedRealtime = 0;

	/**
	 * Sync true time.
	 *
	 * @param context The context
	 * @param debuggable The debuggable
	 */
	public static synchronized void syncTrueTime(Context context, boolean debuggable) {
		new TrueTimeSyncTask(context, debuggable).execute();
	}
	
	static class TrueTimeSyncTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * The task holds the context weakly, and doInBackground does nothing if the context has
		 * been cleared before it runs.
		 */
		private WeakReference<Context> contextRef;
		private boolean debuggable;
		
		TrueTimeSyncTask (Context context, boolean debuggable) {
			this.contextRef = new WeakReference<>(context);
			this.debuggable = debuggable;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (contextRef != null && contextRef.get() != null) {
				Context context = contextRef.get();
				try {
					NetworkClock.builder().withContext(context);
					
					// True only when now() returns without throwing; otherwise the clock is reset
					// before any retry.
					boolean isControlledInitialization = tryInitTrueTime();
					
					if (!isControlledInitialization) {
						NetworkClock.reset(context);
					}
					
					if (debuggable) {
						
						// Read from the app's own manifest flag, independent of the debuggable
						// argument, and used only to switch logging.
						final boolean isDebug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
						int attempts = 0;
						// Retry until the clock is initialized, at most 5 times
						while (attempts < 5 && !NetworkClock.isInitialized()) {
							try{
								NetworkClock.builder()
									.withContext(context)
									.withHost("time.example")
									.withLogging(isDebug)
									.withTimeout(5000)
									.withMaxDispersion(500.0F)
									.initialize();
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("ActualTime", "Exception when trying to get TrueTime", e);
							}
							
							attempts++;
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ActualTime", "Exception when trying to get TrueTime", e);
				}
			}
			
			return null;
		}
		
	}
	
	/**
	 * Records date of the server response while polling "trackedEndpoints".
	 * Tracking the internal system time here comes in handy.
	 *
	 * @param connection The connection
	 * @param methodName The method name
	 */
	public static synchronized void recordServerDate(HttpURLConnection connection, String methodName) {
		try {
            if (trackedEndpoints.contains(methodName)) {
                // getDate gives 0 when the response has no Date header, which leaves
                // getCurrentTime on the device clock.
                lastServerDate = connection.getDate();
                lastElapsedRealtime = SystemClock.elapsedRealtime();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the most recent current timestamp with "trackedEndpoints".
	 *
	 * @return the current time
	 */
	public static synchronized Date getCurrentTime() {
		Date currentTime = null;
		
		try {
			currentTime = NetworkClock.now();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (currentTime == null) {
            if (lastServerDate != 0) {
                // elapsedRealtime ignores user clock changes; e.g. a server date of 1,000,000
                // recorded at elapsed 50,000, read at elapsed 53,000, gives 1,003,000.
                currentTime = new Date(lastServerDate + (SystemClock.elapsedRealtime() - lastElapsedRealtime));
            } else {
                currentTime = new Date(System.currentTimeMillis());
            }
		}
		
		return currentTime;
	}
	
	private static boolean tryInitTrueTime() {
		boolean isControlledInitialization = false;
		try {
			NetworkClock.now();
			isControlledInitialization = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isControlledInitialization;
	}

}
