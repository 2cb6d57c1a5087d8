package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The Last.fm scrobbling session of the media process. The player keeps the session key in its
 * preferences ("Music", key "lastfm_session"; MediaPlaybackService); this class reads it back at
 * start so the scrobbler can use it.
 */
public final class LastFmManager {

    /** Same store and key as MediaPlaybackService. */
    public static final String PREFS_NAME = "Music";
    public static final String KEY_SESSION = "lastfm_session";

    private static volatile String sessionKey;

    private LastFmManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasStoredSession(Context context) {
        return context != null && !TextUtils.isEmpty(prefs(context).getString(KEY_SESSION, null));
    }

    /** Loads the stored session key; false when there is none. */
    public static boolean restoreSession(Context context) {
        if (context == null) {
            return false;
        }
        sessionKey = prefs(context).getString(KEY_SESSION, null);
        return !TextUtils.isEmpty(sessionKey);
    }

    /** The restored session key, or null. */
    public static String getSessionKey() {
        return sessionKey;
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(sessionKey);
    }
}
