package app.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells whether the device runs Xiaomi's MIUI (whose overlay and lock screen rules need their own
 * permission screen), and keeps the user's choice to stop warning about it.
 */
public class MiuiDetector {

    private static final String PREFS_NAME = "MiuiDetector";
    private static final String KEY_WARNING_DISABLED = "miui_warning_disabled";

    private static Boolean miui;

    private MiuiDetector() {
    }

    /** True on MIUI: the system reports a MIUI version, or the maker is Xiaomi. */
    public static synchronized boolean isMiui(Context context) {
        if (miui == null) {
            miui = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))
                    || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        }
        return miui;
    }

    /**
     * With onlyIfWarningEnabled, true only while the user has not turned the MIUI warning off.
     */
    public static boolean isMiui(Context context, boolean onlyIfWarningEnabled) {
        return isMiui(context) && (!onlyIfWarningEnabled || !isMiuiWarningDisabled(context));
    }

    public static boolean isMiuiWarningDisabled(Context context) {
        return context != null && context.getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode())
                .getBoolean(KEY_WARNING_DISABLED, false);
    }

    public static void setMiuiWarningDisabled(Context context, boolean disabled) {
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode()).edit()
                .putBoolean(KEY_WARNING_DISABLED, disabled).apply();
    }

    private static String getSystemProperty(String name) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}
