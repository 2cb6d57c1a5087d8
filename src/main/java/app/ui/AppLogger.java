package app.ui;

import android.text.TextUtils;
import android.util.Log;

/**
 * Every method writes under one tag as "methodName - message" and does nothing while enabled is
 * false.
 */
public class AppLogger {
	
	/** Whether log writing is enabled */
	private static boolean enabled = true;
	private static String tag = "LogHelper";
	
	/**
	 * Set boolean flag that enable (true) / disable (false) log writing.
	 *
	 * @param enabled The enabled
	 */
	public static void setEnabled (boolean enabled) {
		// The flag is static, so it switches logging for every caller in the process.
		AppLogger.enabled = enabled;
	}
	
	/**
	 * Gets tag.
	 *
	 * @return the tag
	 */
	public static String getTag() {
		return tag;
	}
	
	/**
	 * Info.
	 *
	 * @param methodName The method name
	 * @param message The message
	 */
	public static void info(String methodName, String message) {
		if (enabled)
			Log.i(tag, methodName + " - " + message);
	}
	
	/**
	 * Info with throwable.
	 *
	 * @param methodName The method name
	 * @param message The message
	 * @param t The t
	 */
	public static void infoWithThrowable(String methodName, String message, Throwable t) {
		if (enabled)
			Log.i(tag, methodName + " - " + message, t);
	}
	
	/**
	 * Debug.
	 *
	 * @param methodName The method name
	 * @param message The message
	 */
	public static void debug(String methodName, String message) {
		if (enabled)
			Log.d(tag, methodName + " - " + message);
	}
	
	/**
	 * Debug with throwable.
	 *
	 * @param methodName The method name
	 * @param message The message
	 * @param t The t
	 */
	public static void debugWithThrowable(String methodName, String message, Throwable t) {
		if (enabled)
			Log.d(tag, methodName + " - " + message, t);
	}
	
	/** Logs a caught throwable (with its stack trace) at debug level. */
	public static void debug(Throwable t) {
		if (enabled && t != null)
			Log.d(tag, String.valueOf(t.getMessage()), t);
	}

	/** Same as errorWithThrowable. */
	public static void error(String methodName, String message, Throwable t) {
		errorWithThrowable(methodName, message, t);
	}

	/**
	 * Error.
	 *
	 * @param methodName The method name
	 * @param message The message
	 */
	public static void error(String methodName, String message) {
		if (enabled)
			Log.e(tag, methodName + " - " + message);
	}
	
	/**
	 * Error with throwable.
	 *
	 * @param methodName The method name
	 * @param message The message
	 * @param t The t
	 */
	public static void errorWithThrowable(String methodName, String message, Throwable t) {
		if (enabled)
			Log.e(tag, methodName + " - " + message, t);
	}
	
	public static void verbose(String methodName, String message) {
		if (enabled)
			Log.v(tag, methodName + " - " + message);
	}

	/**
	 * Verbose with throwable.
	 *
	 * @param methodName The method name
	 * @param message The message
	 * @param t The t
	 */
	public static void verboseWithThrowable(String methodName, String message, Throwable t) {
		if (enabled)
			Log.v(tag, methodName + " - " + message, t);
	}
	
	/**
	 * Warn.
	 *
	 * @param methodName The method name
	 * @param message The message
	 */
	public static void warn(String methodName, String message) {
		if (enabled)
			Log.w(tag, methodName + " - " + message);
	}
	
	/**
	 * Warn with throwable.
	 *
	 * @param methodName The method name
	 * @param message The message
	 * @param t The t
	 */
	public static void warnWithThrowable(String methodName, String message, Throwable t) {
		if (enabled)
			Log.w(tag, methodName + " - " + message, t);
	}
	
	/**
	 * An 8000-character message is logged as chunks of 3500, 3500 and 1000 characters.
	 */
	private static final int CHUNK_SIZE = 3500;
	
	/**
	 * Write a long string to the debug log, splitting it into chunks.
	 * 
	 * @param methodName Method name to print for context
	 * @param message Message to print as the string
	 */
	public static void logLong(String methodName, String message) {
		// Null or empty messages log nothing.
		if (TextUtils.isEmpty(message))
			return;
		
		for (int i = 0; i < message.length(); i += CHUNK_SIZE) {
			// Math.min clamps the final chunk to the string end; chunks go through debug, so the
			// enabled flag and debug level apply.
			debug(methodName, message.substring(i, Math.min(message.length(), i + CHUNK_SIZE)));
		}
 	}
}
