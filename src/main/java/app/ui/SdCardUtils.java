package app.ui;

import android.os.Environment;

/** Where the music lives: on removable storage (an SD card) or not. */
public final class SdCardUtils {

    private SdCardUtils() {
    }

    public static boolean isSdCardRemovable() {
        try {
            return Environment.isExternalStorageRemovable();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
