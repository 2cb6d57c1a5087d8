package app.ui;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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

    /** Before a file is edited: see blacklistTracks. Nothing is hidden from the library. */
    public static void blacklistTrack(Activity activity, String path) {
        blacklistTracks(activity, Collections.singletonList(path));
    }

    /**
     * Before files are edited: when one lies on removable storage that the app may not write
     * until the user grants its folder, that grant is asked for (request 1337; the caller closes
     * unless it is given). Nothing is hidden from the library.
     */
    public static void blacklistTracks(Activity activity, List<String> paths) {
        for (String path : paths) {
            if (path != null && ViewUtils.isLollipopOrLater() && SdCardManager.getInstance().hasPermission(activity, path)) {
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1337);
                return;
            }
        }
    }
}
