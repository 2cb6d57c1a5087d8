/*
 * Reads and writes four boolean lockscreen preferences in a dedicated SharedPreferences file, with
 * a process-wide static cache in front. A read returns the cached value if there is one; otherwise
 * it loads from preferences and caches the result. Writes are allowed only in the main process. A
 * write updates the cache, commits, and broadcasts the changed setting's ordinal within the app's
 * own package. evictSetting drops a cached value so the next read goes back to the file.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class LockscreenSettings {
    /**
     * Not synchronized. Shared by every caller in the process and filled lazily by readSetting and
     * writeSetting.
     */
    private static final HashMap<LockscreenSetting, Object> cache;

    static {
        cache = new HashMap<LockscreenSetting, Object>();
    }

    private static SharedPreferences getPrefs(final Context context) {
        if (context != null) {
            try {
                // Any failure opening the file counts as unavailable: reads then fall back to
                // defaults and writes do nothing.
                return context.getSharedPreferences("LockscreenManager.LockscreenManager", PrefsMode.getSharedPreferencesMode());
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    private static Object readSetting(final Context context, final LockscreenSetting lockscreenSetting, final boolean b) {
        if (lockscreenSetting == null) {
            return null;
        }
        // The flag forces a preferences read even when a value is cached; the getters below always
        // pass false.
        if (!b && LockscreenSettings.cache.containsKey(lockscreenSetting)) {
            return LockscreenSettings.cache.get(lockscreenSetting);
        }
        final SharedPreferences prefs = getPrefs(context);
        Object o;
        if (prefs == null) {
            // A default used because preferences are unavailable is not cached, so the file is
            // tried again on the next read.
            o = lockscreenSetting.defaultValue;
        } else {
            Object o2 = null;
            // Only Boolean defaults are read. Any other type leaves o2 null and returns the
            // default without caching it.
            if (lockscreenSetting.defaultValue instanceof Boolean) {
                o2 = prefs.getBoolean(lockscreenSetting.getSharedPrefName(), (boolean) lockscreenSetting.defaultValue);
            }
            if ((o = o2) == null) {
                return lockscreenSetting.defaultValue;
            }
            LockscreenSettings.cache.put(lockscreenSetting, o2);
        }
        return o;
    }

    private static void writeSetting(final Context context, final LockscreenSetting lockscreenSetting, final Object o) {
        if (!MxmApplication.isMainProcess()) {
            Log.e("LockscreenSettings", "setValue can only be called from the mainProcess");
            return;
        }
        final SharedPreferences prefs = getPrefs(context);
        // Checked after getPrefs, which already returns null for a null context.
        if (context == null || prefs == null || lockscreenSetting == null || o == null) {
            return;
        }
        // The value must be an instance of the default's class, so a write cannot change a
        // setting's type.
        if (!lockscreenSetting.defaultValue.getClass().isInstance(o)) {
            return;
        }
        final SharedPreferences.Editor edit = prefs.edit();
        boolean b = false;
        if (lockscreenSetting.defaultValue instanceof Boolean) {
            edit.putBoolean(lockscreenSetting.getSharedPrefName(), (boolean) o);
            b = true;
        }
        if (b) {
            LockscreenSettings.cache.put(lockscreenSetting, o);
            // commit writes synchronously, so the file holds the new value before the broadcast
            // goes out.
            edit.commit();
            final Intent intent = new Intent("LockscreenManager.ACTION_LOCKSCREEN_SETTING_CHANGED");
            // Receivers get the ordinal, so reordering the enum constants changes which setting a
            // broadcast names; setPackage keeps delivery inside this app.
            intent.putExtra("LockscreenManager.EXTRA_SETTING", lockscreenSetting.ordinal());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    static void evictSetting(final Context context, final LockscreenSetting lockscreenSetting) {
        if (!LockscreenSettings.cache.containsKey(lockscreenSetting)) {
            return;
        }
        LockscreenSettings.cache.remove(lockscreenSetting);
    }

    public static boolean isArtworkBackground(final Context context) {
        final Object setting = readSetting(context, LockscreenSetting.ARTWORK_BACKGROUND, false);
        if (setting == null) {
            return (boolean) LockscreenSetting.ARTWORK_BACKGROUND.defaultValue;
        }
        return (boolean)setting;
    }

    public static boolean isHideSensibleContent(final Context context) {
        final Object setting = readSetting(context, LockscreenSetting.HIDE_SENSIBLE_CONTENT, false);
        if (setting == null) {
            return (boolean) LockscreenSetting.HIDE_SENSIBLE_CONTENT.defaultValue;
        }
        return (boolean) setting;
    }

    public static boolean isShowPersistentNotifications(final Context context) {
        final Object setting = readSetting(context, LockscreenSetting.SHOW_PERSISTENT_NOTIFICATIONS, false);
        if (setting == null) {
            return (boolean) LockscreenSetting.SHOW_PERSISTENT_NOTIFICATIONS.defaultValue;
        }
        return (boolean) setting;
    }

    public static boolean isShowWhenMusicIsPaused(final Context context) {
        final Object setting = readSetting(context, LockscreenSetting.SHOW_WHEN_MUSIC_IS_PAUSED, false);
        if (setting == null) {
            return (boolean) LockscreenSetting.SHOW_WHEN_MUSIC_IS_PAUSED.defaultValue;
        }
        return (boolean) setting;
    }

    public static void setArtworkBackground(final Context context, final boolean b) {
        writeSetting(context, LockscreenSetting.ARTWORK_BACKGROUND, b);
    }

    public static void setHideSensibleContent(final Context context, final boolean b) {
        writeSetting(context, LockscreenSetting.HIDE_SENSIBLE_CONTENT, b);
    }

    public static void setShowPersistentNotifications(final Context context, final boolean b) {
        writeSetting(context, LockscreenSetting.SHOW_PERSISTENT_NOTIFICATIONS, b);
    }

    public static void setShowWhenMusicIsPaused(final Context context, final boolean b) {
        writeSetting(context, LockscreenSetting.SHOW_WHEN_MUSIC_IS_PAUSED, b);
    }

    /**
     * Each constant's default fixes both its value type and the result returned when nothing is
     * stored.
     */
    public enum LockscreenSetting {
        ARTWORK_BACKGROUND(true),
        SHOW_PERSISTENT_NOTIFICATIONS(false),
        HIDE_SENSIBLE_CONTENT(false),
        SHOW_WHEN_MUSIC_IS_PAUSED(true);

        Object defaultValue;

        private LockscreenSetting(final Object defaultValue) {
            this.defaultValue = defaultValue;
        }

        public String getSharedPrefName() {
            // The key includes the constant's name, so renaming a constant orphans its stored
            // value.
            return "LockscreenManager.LockscreenManager." + this.name();
        }
    }
}
