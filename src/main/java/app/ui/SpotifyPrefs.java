/*
 * Persists Spotify login state (access token and expiry) and user profile fields (product,
 * country, id, display name, email) in one SharedPreferences file, with one key per field. With a
 * null context every getter returns null (or -1 for the expiry) and every saver silently does
 * nothing. Savers write with commit, so the write finishes on the calling thread before they
 * return. The has and is methods derive their answers from these getters.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

public class SpotifyPrefs {
    /**
     * Spotify permission scope names, from reading and modifying playlists to streaming, library
     * access and reading the account's profile, kept as one shared array.
     */
    public final static String[] SCOPES = new String[]{"playlist-read-collaborative", "playlist-read-private", "playlist-modify-public", "playlist-modify-private", "streaming", "user-library-read", "user-read-private", "user-read-email"};

    private static SharedPreferences getPrefs(Context context){
        // All fields live in this one preference file, opened with the mode from
        // getPreferenceMode.
        return context == null ? null : context.getSharedPreferences("SpotifyHelper.SP_NAME", getPreferenceMode());
    }

    public static String getAccessToken(Context context){
        SharedPreferences preferences = getPrefs(context);
        return preferences == null ? null : preferences.getString("SpotifyHelper.SP_NAME.SP_ACCESS_TOKEN", null);
    }

    public static Long getExpireTimestamp(Context context){
        SharedPreferences preferences = getPrefs(context);
        // Returns -1 both when the context is null and when no expiry was ever saved.
        return preferences == null ? -1L : preferences.getLong("SpotifyHelper.SP_NAME.SP_EXPIRE_TIMESTAMP", -1L);
    }

    public static boolean hasAccessToken(Context context){
        String token = getAccessToken(context);
        // An empty string counts as no token, the same as a missing one.
        return !TextUtils.isEmpty(token);
    }

    public static boolean isAccessTokenExpired(Context context){
        // Expiry is compared with System.currentTimeMillis, so timestamps are epoch milliseconds.
        // A token saved with now + 3,600,000 stays valid for one hour. A token with no saved
        // expiry reads -1 and is expired at once. With no token at all the result is false, not
        // expired.
        return hasAccessToken(context) && getExpireTimestamp(context) < System.currentTimeMillis();
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveAccessToken(Context context, String accessToken, long expireTimestamp) {
        DebugLog.logDebug("SpotifyHelper","saveAccessToken");
        SharedPreferences preferences = getPrefs(context);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Token and expiry go through one editor, so a single commit writes both together.
            editor.putString("SpotifyHelper.SP_NAME.SP_ACCESS_TOKEN", accessToken);
            editor.putLong("SpotifyHelper.SP_NAME.SP_EXPIRE_TIMESTAMP", expireTimestamp);
            // commit blocks until the write is done and returns a success flag, which is dropped
            // here.
            editor.commit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveUserProduct(Context context, String product) {
        SharedPreferences preferences = getPrefs(context);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SpotifyHelper.SP_NAME.SP_USER_PRODUCT", product);
            editor.commit();
        }
    }

    public static String getUserProduct(Context context) {
        SharedPreferences preferences = getPrefs(context);
        return preferences == null ? null : preferences.getString("SpotifyHelper.SP_NAME.SP_USER_PRODUCT", null);
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveUserCountry(Context context, String country) {
        SharedPreferences preferences = getPrefs(context);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SpotifyHelper.SP_NAME.SP_USER_COUNTRY", country);
            editor.commit();
        }
    }

    public static String getUserCountry(Context context) {
        SharedPreferences preferences = getPrefs(context);
        return preferences == null ? null : preferences.getString("SpotifyHelper.SP_NAME.SP_USER_COUNTRY", null);
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveUserId(Context context,String userId) {
        SharedPreferences preferences = getPrefs(context);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SpotifyHelper.SP_NAME.SP_USER_ID", userId);
            editor.commit();
        }
    }

    public static String getUserId(Context context) {
        SharedPreferences preferences = getPrefs(context);
        return preferences == null ? null : preferences.getString("SpotifyHelper.SP_NAME.SP_USER_ID", null);
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveUserDisplayName(Context context, String userDisplayName) {
        SharedPreferences preferences = getPrefs(context);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("SpotifyHelper.SP_NAME.SP_USER_DISPLAY_NAME", userDisplayName);
            editor.commit();
        }
    }

    public static String getUserDisplayName(Context context) {
        SharedPreferences preferences = getPrefs(context);
        return preferences == null ? null : preferences.getString("SpotifyHelper.SP_NAME.SP_USER_DISPLAY_NAME", null);
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveUserEmail(Context context,String userEmail) {
        SharedPreferences prefs = getPrefs(context);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SpotifyHelper.SP_NAME.SP_USER_EMAIL", userEmail);
            editor.commit();
        }
    }

    public static String getUserEmail(Context context) {
        SharedPreferences preferences = getPrefs(context);
        return preferences == null ? null : preferences.getString("SpotifyHelper.SP_NAME.SP_USER_EMAIL", null);
    }

    public static boolean hasPremium(Context context) {
        // A null or never-saved product yields false.
        return isPremiumProduct(getUserProduct(context));
    }

    public static boolean hasUserId(Context context){
        String userId = getUserId(context);
        return !TextUtils.isEmpty(userId);
    }

    public static boolean isPremiumProduct(String product) {
        // Exact, case-sensitive match: "premium" counts, "Premium" or "free" do not.
        return TextUtils.equals(product, "premium");
    }

    //helper

    public static int getPreferenceMode() {
        // Devices older than Honeycomb open the file with MODE_PRIVATE; newer ones ask for
        // MODE_MULTI_PROCESS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return Context.MODE_PRIVATE;
        }
        return Context.MODE_MULTI_PROCESS;
    }
}
