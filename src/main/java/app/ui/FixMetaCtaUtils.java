/*
 * Counts, per type and item id, how often something has been recorded, stored as ints in one
 * shared preferences file under keys of the form type__id. A missing key reads as -1. An empty
 * type produces no key, so reads return -1 and increments are refused with -1.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Per-item usage counters for the Fix Meta banner.
 */
public class FixMetaCtaUtils {

    @SuppressLint("DefaultLocale")
    private static String buildKey(String type, long itemId) {
        if (TextUtils.isEmpty(type))
            return null;
        // Example: type "album" with id 42 gives the key "album__42".
        return String.format("%s__%d", type, itemId);
    }

    public static boolean isNotShownYet(Context c, String type, long itemId) {
        // True when the count is -1 (never incremented, or an empty type) or 0.
        return getCount(c, type, itemId) < 1;
    }

    public static int getStoredCount(Context c, String key) {
        if (TextUtils.isEmpty(key))
            return -1;
        SharedPreferences preferences = c.getSharedPreferences("FixMetaCTAUtils.SP_NAME", ConfigManager.getPrefsMode());
        return preferences.getInt(key, -1);
    }

    public static int getCount(Context c, String type, long itemId) {
        return getStoredCount(c, buildKey(type, itemId));
    }

    public static int incrementCount(Context c, String type, long itemId) {
        String key = buildKey(type, itemId);
        if (TextUtils.isEmpty(key))
            return  - 1;

        SharedPreferences preferences = c.getSharedPreferences("FixMetaCTAUtils.SP_NAME", ConfigManager.getPrefsMode());
        int count = getStoredCount(c, key);
        // The first increment turns the missing -1 into 0 and then stores 1; apply() writes in the
        // background but updates the preferences in memory at once, and the new count is returned.
        count = (count == -1) ? 0 :count;
        count++;
        preferences.edit().putInt(key, count).apply();
        return count;
    }
}
