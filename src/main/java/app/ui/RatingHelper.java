/*
 * Keeps rating-prompt state in a shared preferences file. It tracks counters of launches, lyrics
 * shown, correct fingerprints and correct lyrics, a disabled flag, and the time and scrobble count
 * of the last prompt shown from the floating view. shouldShowRating requires rating to be enabled,
 * at least two days since saveLastShown, and at least 30 new scrobbles since then. The increment
 * methods stop counting once rating is disabled, and openPlayStore tries the market scheme before
 * the web store page.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RatingHelper {
    /**
     * Cached on the first getPreferences call; later calls return it whatever context they pass.
     */
    private static SharedPreferences preferences;

    static Dialog dialog = null;

    protected static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("com.landalor.android.settings.sharedpreferences", ConfigManager.getPrefsMode());
        }
        return preferences;
    }

    public static boolean shouldShowRating(Context context) {
        try {
            // Both keys default to 0 when no prompt has been saved, so the first check measures
            // from time zero and counts every scrobble.
            int lastScrobblerCount = getPreferences(context).getInt("rating_last_diplayed_scrobbler_count_from_floating", 0);
            long lastCheck = getPreferences(context).getLong("rating_last_diplayed_from_floating", 0);

            // The gap is 1000*60*60*24*2 = 172,800,000 ms (2 days), which fits in an int. For
            // example, a saved count of 100 with a total of 129 gives 29 and false, while a total
            // of 130 gives true. Any exception gives false.
            return !isRatingDisabled(context) && (System.currentTimeMillis() - lastCheck) > (1000 * 60 * 60 * 24 * 2) && (ScrobblerCounter.getInstance(context).getTotalCount() - lastScrobblerCount) >= 30;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void saveLastShown(Context context, long time, int count) {
        try {
            SharedPreferences preferences = getPreferences(context);
            // Writes the two keys that shouldShowRating reads back.
            preferences.edit().putLong("rating_last_diplayed_from_floating", time).putInt("rating_last_diplayed_scrobbler_count_from_floating", count).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/* UTILITY FUNCTIONS */

    public static void incrementFingerprintCount(Context ctx) {
        // Each increment reads the stored count and writes it back plus one with apply, which
        // persists in the background.
        SharedPreferences preferences = getPreferences(ctx);
        if (isRatingDisabled(ctx)) return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("rating_correct_fingerprint", preferences.getLong("rating_correct_fingerprint", 0) + 1);
        editor.apply();
    }

    public static void incrementLyricsCount(Context ctx) {
        SharedPreferences preferences = getPreferences(ctx);
        if (isRatingDisabled(ctx)) return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("rating_correct_lyrics", preferences.getLong("rating_correct_lyrics", 0) + 1);
        editor.apply();
    }

    /**
     * This method and incrementLaunchCount return on a null context before fetching preferences.
     */
    public static void incrementLyricsShownCount(Context ctx) {
        if (ctx == null) return;
        if (isRatingDisabled(ctx)) return;

        SharedPreferences preferences = getPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("rating_lyrics_shown", preferences.getLong("rating_lyrics_shown", 0) + 1);
        editor.apply();
    }

    public static void incrementLaunchCount(Context ctx) {
        if (ctx == null) return;
        if (isRatingDisabled(ctx)) return;

        SharedPreferences preferences = getPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("rating_launch_count", preferences.getLong("rating_launch_count", 0) + 1);
        editor.apply();
    }

    /**
     * Zeroes the four counters and stamps rating_last_show with the current time. The disabled
     * flag and the floating-view keys are left unchanged.
     */
    public static void resetRatingCounters(Context ctx) {
        if (ctx == null) return;
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        if (editor != null) {
            editor.putLong("rating_launch_count", 0);
            editor.putLong("rating_correct_fingerprint", 0);
            editor.putLong("rating_correct_lyrics", 0);
            editor.putLong("rating_lyrics_shown", 0);
            editor.putLong("rating_last_show", System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Nothing in this class sets the flag back to false.
     */
    public static void disableRating(Context ctx) {
        if (ctx == null) return;
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        if (editor != null) {
            editor.putBoolean("rating_dont_show", true);
            editor.apply();
        }
    }

    public static boolean isRatingDisabled(Context ctx) {
        // A null context counts as disabled, so the increment methods then do nothing.
        if (ctx == null) return true;
        return getPreferences(ctx).getBoolean("rating_dont_show", false);
    }

    public static void showRatingDialog(final Context ctx) {
        if (ctx == null) return;
    }

    public static void openPlayStore(Context ctx) {
        if (ctx == null) return;

        try {
            // If the market intent throws, the https store page for the same package is opened
            // instead.
            UiUtils.startActivitySafely(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.landalor.android.lyrify")));
        } catch (Exception e) {
            UiUtils.startActivitySafely(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.landalor.android.lyrify")));
        }
    }

}
