package app.ui;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deleting music the app may not delete (on storage it cannot write to): such tracks are hidden
 * through the music library's blacklist instead.
 */
public final class BlacklistHelper {

    private BlacklistHelper() {
    }

    /**
     * Hides the tracks of paths that cannot be deleted. True when that was all of them, so there
     * is nothing left to delete.
     */
    public static boolean handleBlacklistedTracks(Activity activity, List<String> paths) {
        if (activity == null || paths == null || paths.isEmpty()) {
            return false;
        }
        List<String> locked = new ArrayList<>();
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            File file = new File(path);
            File dir = file.getParentFile();
            if (file.exists() && (dir == null || !dir.canWrite())) {
                locked.add(path);
            }
        }
        if (locked.isEmpty()) {
            return false;
        }
        BlacklistManager.getInstance(activity).addTracks(locked);
        if (locked.size() == paths.size()) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return true;
        }
        return false;
    }
}
