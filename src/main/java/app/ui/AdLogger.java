/*
 * Writes ad-library messages to logcat under one tag and builds one-line messages for ad load
 * failures from whichever network's error object arrives. Each message passes a static switch that
 * setEnabled flips. logAdErrorWithCode adds a second gate on the manager's configuration, so an
 * error line appears only when both are on. Each non-null message that is logged is also passed to
 * the static listener if one is held.
 */
package app.ui;

import android.util.Log;
import com.flurry.android.ads.FlurryAdErrorType;
import com.inmobi.ads.InMobiAdRequestStatus;

/**
 * Simple logger that handles null strings.
 *
 */
public class AdLogger {

	/**
	 * Starts false, so nothing is written until setEnabled(true) is called.
	 */
	private static boolean debugEnabled = false; 

	private static Callback listener;


	/**
	 * Logs a string into debug mode.
	 */
	public static void logInfo(final String string) {
        if (debugEnabled) {
            // A null message writes a fixed notice instead and is not passed to the listener; the
            // warning and error methods below do the same.
            if (string == null) {
                Log.i("MXMAd", "Trying to log a null string!");
                return;
            }
            Log.i("MXMAd", string);

            // The listener only sees messages that passed both the switch and the null check.
            if(listener!=null) {
            	listener.onResult(string);
            }
        }
    }

	/**
	 * Logs a string into debug mode.
	 */
	public static void logWarning(final String string) {
        if (debugEnabled) {
            if (string == null) {
                Log.w("MXMAd", "Trying to log a null string!");
                return;
            }
            Log.w("MXMAd", string);

            if(listener!=null) {
            	listener.onResult(string);
            }

        }
    }

	/**
	 * Logs a string into debug mode.
	 */
	public static void logError(final String string) {
        if (debugEnabled) {
            if (string == null) {
                Log.e("MXMAd", "Trying to log a null string!");
                return;
            }
            Log.e("MXMAd", string);

            if(listener!=null) {
            	listener.onResult(string);
            }

        }
    }

	public static void setEnabled(boolean enabled) {
		AdLogger.debugEnabled = enabled;
	}

    public static void logAdError(final AdNetwork network, final Object error) {
        logAdErrorWithCode(network, error, null);
    }

    public static void logAdErrorWithCode(final AdNetwork network, final Object error, final Integer code) {
        // isAdsEnabled is true only when a configuration is set and its debug flag is on; logInfo
        // then still needs the static switch, so both must be on for the line to appear.
        if (MXMAdManager.getInstance().isAdsEnabled()) {
            String logStr = errorPrefix(network);
            // The error is matched by runtime type, and any other type or null leaves just the
            // prefix. For example, an Integer 3 for ADMOB gives "ADMOB load ads error:  - ( code :
            // 3 )".
            if (error instanceof com.facebook.ads.AdError) {
                if (error != null) {
                    if(((com.facebook.ads.AdError) error).getErrorMessage() != null) {
                        logStr += ((com.facebook.ads.AdError) error).getErrorMessage();
                    }
                    logStr += errorCodeSuffix(((com.facebook.ads.AdError) error).getErrorCode());
                }
            } else if (error instanceof Integer) {
                logStr += errorCodeSuffix((Integer) error);
            } else if (error instanceof InMobiAdRequestStatus) {
                if (error != null) {
                    logStr = logStr.concat(((InMobiAdRequestStatus) error).getMessage());
                    if (((InMobiAdRequestStatus) error).getCause() != null) {
                        logStr += formatCode(((InMobiAdRequestStatus) error).getCause().toString());
                    }
                }
            } else if (error instanceof FlurryAdErrorType) {
                if (error != null) {
                    logStr += ((FlurryAdErrorType) error).name();
                }
                if (code != null) {
                    logStr += errorCodeSuffix(code);
                }
            } 

            // Error lines are written at info level, so they depend on the same switch as logInfo.
            AdLogger.logInfo(logStr);
        }
    }

    private static String errorCodeSuffix(final int code) {
        return formatCode(String.valueOf(code));
    }

    private static String formatCode(final String code) {
        return " - ( code : "+ code+" )";
    }

    private static String errorPrefix(final AdNetwork network) {
        return network.toString().toUpperCase() + " load ads error: ";
    }

    /**
     * Utility logging method that returns the last dot-separated part of the string
     * representation of an object. If the object is null, returns "null object".
     */
    public static String simpleName(final Object o) {
        if (o != null) {
            // split takes a regex, so the dot is escaped; "com.a.FooAdapter" gives "FooAdapter".
            String[] names = o.toString().split("\\.");
            if (names != null && names.length > 0) {
                return names[names.length - 1];
            }
            // This is reached when the string holds only dots: split drops trailing empty parts
            // and returns an empty array, so "." is returned unchanged.
            return o.toString();
        } else {
        	return "null object";
        }
    }

}
