package app.ui;

import android.content.Context;
import android.os.Build;

/**
 * Loads the app's secondary dex files. From API 21 the runtime (ART) loads every classesN.dex by
 * itself; on older releases the support library's MultiDex must install them, and it is looked
 * up at run time because the build does not ship it yet (add com.android.support:multidex to
 * the pom for pre-21 devices).
 */
public final class DexSupport {

    private static final String MULTIDEX_CLASS = "android.support.multidex.MultiDex";

    private DexSupport() {
    }

    public static void install(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || context == null) {
            return;
        }
        try {
            Class.forName(MULTIDEX_CLASS).getMethod("install", Context.class).invoke(null, context);
        } catch (ClassNotFoundException e) {
            android.util.Log.w("DexSupport", "MultiDex is not in the build: secondary dex files not installed");
        } catch (Exception e) {
            android.util.Log.e("DexSupport", "MultiDex.install failed", e);
        }
    }
}
