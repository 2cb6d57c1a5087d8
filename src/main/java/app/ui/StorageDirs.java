package app.ui;

import android.content.Context;

import java.io.File;

/**
 * The app's storage roots: the private files directory, and the app's directory on external
 * storage (the private one when external storage is not mounted).
 */
public final class StorageDirs {
    private StorageDirs() {
    }

    public static File getInternalDir() {
        return BaseApplication.getAppContext().getFilesDir();
    }

    public static File getExternalDir() {
        Context context = BaseApplication.getAppContext();
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }
}
