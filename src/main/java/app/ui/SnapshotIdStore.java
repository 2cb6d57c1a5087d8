/*
 * Reads and writes two snapshot id strings in one private preferences store, whose mode comes from
 * ConfigManager. Each getter and setter first gets the preferences or the editor through the
 * helpers, which return null for a null context; getters then return null and setters return
 * false. A key that was never written also reads as null.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class SnapshotIdStore {

    private static SharedPreferences getPrefs(final Context context) {
        if (context != null) {
            return context.getSharedPreferences("SnapshotIDHelper_PREF",
                    ConfigManager.getPrefsMode());
        }
        return null;
    }

    /**
     * The null check matters because getPrefs returns null exactly when the context is null, and
     * calling edit on that would throw.
     */
    private static SharedPreferences.Editor getEditor(final Context context) {
        if (context != null) {
            return getPrefs(context).edit();
        }
        return null;
    }

    public static String getFavoritesSnapId(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            return prefs.getString("SnapshotIDHelper_PREFfavorites_snapID", null);
        }
        return null;
    }

    public static boolean setFavoritesSnapId(final Context context, final String snapId) {
        final SharedPreferences.Editor editor = getEditor(context);
        if (editor != null) {
            editor.putString("SnapshotIDHelper_PREFfavorites_snapID", snapId);
            // commit writes synchronously and returns whether the write succeeded, so that result
            // goes straight back to the caller.
            return editor.commit();
        }
        return false;
    }

    public static String getMusicIdHistorySnapId(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        if (prefs != null) {
            return prefs.getString("SnapshotIDHelper_PREFmusicid_history_snapID", null);
        }
        return null;
    }

    public static boolean setMusicIdHistorySnapId(final Context context, final String snapId) {
        final SharedPreferences.Editor editor = getEditor(context);
        if (editor != null) {
            editor.putString("SnapshotIDHelper_PREFmusicid_history_snapID", snapId);
            return editor.commit();
        }
        return false;
    }
}
