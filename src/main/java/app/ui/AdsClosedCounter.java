/*
 * Keeps a persisted count of closed ads and the time of the last close in a SharedPreferences
 * file, behind one shared instance. getInstance rebuilds that instance, and reloads prefs, only
 * after the weakly held Context has been cleared; while it lives, any other context passed in is
 * ignored.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public class AdsClosedCounter {
    private static AdsClosedCounter instance;
    private static String prefName = "AdsClosedCounter_pref";
    private static String counterKey = prefName + "_counter";
    private static String timestampKey = prefName + "_last_timestamp";
    private WeakReference<Context> contextRef;

    private SharedPreferences prefs;


    private AdsClosedCounter(Context context) {
        contextRef = new WeakReference(context);
        prefs = context.getSharedPreferences(prefName, ConfigManager.getPrefsMode());
    }

    public static AdsClosedCounter getInstance(Context context) {
        if (instance == null || instance.contextRef == null || instance.contextRef.get() == null) {
            instance = new AdsClosedCounter(context);
        }

        return instance;
    }

    public void increment() {
        try {
            // The stored value is read first, so a count of 3 becomes 4; the count and the
            // timestamp are written by two separate apply calls.
            prefs.edit().putInt(counterKey, getCount() + 1).apply();
            prefs.edit().putLong(timestampKey, System.currentTimeMillis()).apply();
        } catch (Exception e) {
            AppLogger.errorWithThrowable("AdsClosedCounter", "Error while incrementing ads closed counter", e);
        }
    }

    public int getCount() {
        return prefs != null ? prefs.getInt(counterKey, 0) : -1;
    }
}
