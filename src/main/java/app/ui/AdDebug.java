package app.ui;

import android.util.Log;

/** Debug trace of the ad code: logged only when the "AdDebug" log tag is enabled at DEBUG. */
public final class AdDebug {

    private static final String TAG = "AdDebug";

    private AdDebug() {
    }

    /** Marks the caller's place (class.method:line) in the trace. */
    public static void trace() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            StackTraceElement caller = stack.length > 3 ? stack[3] : null;
            Log.d(TAG, caller != null ? caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber() : "trace");
        }
    }

    public static void trace(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, message);
        }
    }
}
