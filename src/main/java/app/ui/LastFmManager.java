package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The Last.fm scrobbling session of the media process. The player keeps the session key in its
 * preferences ("Music", key "lastfm_session"; MediaPlaybackService); this class tells at start
 * whether one is stored.
 */
public final class LastFmManager {

    /** Same store and key as MediaPlaybackService. */
    public static final String PREFS_NAME = "Music";
    public static final String KEY_SESSION = "lastfm_session";

    private LastFmManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasStoredSession(Context context) {
        return context != null && !TextUtils.isEmpty(prefs(context).getString(KEY_SESSION, null));
    }

    /** Whether a session key is stored (false without one). */
    public static boolean restoreSession(Context context) {
        return hasStoredSession(context);
    }
}
