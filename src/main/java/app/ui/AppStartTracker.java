package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Counts the app's starts: the first activity created in a process counts one start. Keeps the
 * count and the times of the first and the last start.
 */
public final class AppStartTracker {

    public static final String PREFS_NAME = "AppStartTracker";
    public static final String KEY_START_COUNT = "start_count";
    public static final String KEY_FIRST_START = "first_start_ms";
    public static final String KEY_LAST_START = "last_start_ms";

    private static boolean trackedInProcess;

    private AppStartTracker() {
    }

    /** Counts one start per process; later activities of the same process do not count. */
    public static synchronized void track(Activity activity) {
        if (activity == null || trackedInProcess) {
            return;
        }
        trackedInProcess = true;
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode());
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit()
                .putInt(KEY_START_COUNT, prefs.getInt(KEY_START_COUNT, 0) + 1)
                .putLong(KEY_LAST_START, now);
        if (!prefs.contains(KEY_FIRST_START)) {
            editor.putLong(KEY_FIRST_START, now);
        }
        editor.apply();
    }
}
