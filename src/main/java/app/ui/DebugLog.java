package app.ui;

import android.util.Log;

/**
 * DebugLog class wraps calls to android.util.Log methods.
 * Since all methods are static, these methods can be called from anywhere.
 */
public class DebugLog {
	
	private static String TAG = "MXMAndroidChromecast";
	
	/**
	 * Off by default; every log call is a no-op until setEnabled(true).
	 */
	private static boolean enabled = false;
	
	/**
	 * Enable and disable debug
	 * 
	 * @param b
	 */
	public static void setEnabled(boolean b){
		enabled = b;
	}
	
	/**
	 * Debug log message
	 * 
	 * @param from class who calls debug
	 * @param msg message to print
	 */
	public static void logDebug(String from, String msg){
		// Messages go out under one shared tag as "from - msg".
		if(enabled)
			Log.d(TAG, from + " - " + msg);
	}
	
	/**
	 * Error log msg
	 * 
	 * @param from class who calls error
	 * @param msg message to print
	 */
	public static void logError(String from, String msg){
		if(enabled)
			Log.e(TAG, from + " - " + msg);
	}
	
	/**
	 * Error log msg with exception
	 * 
	 * @param from class who calls error
	 * @param msg message to print
	 * @param tr exception pointer
	 */
	public static void logErrorWithException(String from, String msg, Throwable tr){
		if(enabled)
			Log.e(TAG, from + " - " + msg, tr);
	}
	
}
