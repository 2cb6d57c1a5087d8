/*
 * Debug logging gated by a static flag that is off by default; each message goes under one fixed
 * tag, prefixed with the caller's tag.
 */
package app.ui;

import android.util.Log;

public class StreamingLog {
	private static String TAG = "ExampleAndroidStreaming";

	private static boolean enabled = false;

	public static void setEnabled(boolean enabled) {
		StreamingLog.enabled = enabled;
	}
	
	public static void log(String tag, String msg) {
		if (enabled)
			Log.d(TAG, tag + " - " + msg);
	}

}
