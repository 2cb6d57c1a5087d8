/*
 * Writes media-session snapshots into one private preferences file, opened from the application
 * context of whatever context each call is given; the singleton itself keeps no state. Values for
 * a player sit under keys made of its package name plus a suffix. updateMetadata and
 * updatePlaybackState both refresh the same ".updated" time, so it marks the latest change of
 * either kind.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps a record of the media sessions the notification listener sees: which player packages
 * have an active session, and for each package the last title and artist and the last playback
 * state. A null context is ignored.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScrobbledPreferences {

    private static final String PREFS_NAME = "mxm_scrobbled_sessions";
    private static final String KEY_ACTIVE = "active_controllers";

    private static ScrobbledPreferences instance;

    public static synchronized ScrobbledPreferences getInstance() {
        if (instance == null) {
            instance = new ScrobbledPreferences();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces the stored set whole: a null or empty list stores an empty set, null controllers or
     * package names are skipped, and duplicate packages collapse to one entry.
     */
    public void updateActiveControllers(Context context, List<MediaController> controllers) {
        if (context == null) {
            return;
        }
        Set<String> packages = new HashSet<>();
        if (controllers != null) {
            for (MediaController c : controllers) {
                if (c != null && c.getPackageName() != null) {
                    packages.add(c.getPackageName());
                }
            }
        }
        prefs(context).edit().putStringSet(KEY_ACTIVE, packages).apply();
    }

    public void updateMetadata(Context context, MediaController controller, MediaMetadata metadata) {
        if (context == null || controller == null) {
            return;
        }
        final String pkg = controller.getPackageName();
        SharedPreferences.Editor editor = prefs(context).edit();
        // Null metadata removes title and artist but leaves the stored state, and the update time
        // below is still written.
        if (metadata == null) {
            editor.remove(pkg + ".title").remove(pkg + ".artist");
        } else {
            editor.putString(pkg + ".title", metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
                    .putString(pkg + ".artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        }
        editor.putLong(pkg + ".updated", System.currentTimeMillis()).apply();
    }

    public void updatePlaybackState(Context context, MediaController controller, PlaybackState state) {
        if (context == null || controller == null) {
            return;
        }
        final String pkg = controller.getPackageName();
        // A null state is stored as STATE_NONE, so after this call the ".state" key always holds
        // an int.
        prefs(context).edit()
                .putInt(pkg + ".state", state != null ? state.getState() : PlaybackState.STATE_NONE)
                .putLong(pkg + ".updated", System.currentTimeMillis())
                .apply();
    }
}
