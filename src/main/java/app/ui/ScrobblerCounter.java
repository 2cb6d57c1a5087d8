/*
 * Keeps persistent counts of scrobbler events in SharedPreferences. There is a lifetime count for
 * Spotify's two package names, another for every other package, and a daily count. One shared
 * instance is rebuilt whenever its weakly held Context is gone. recordView bumps one lifetime
 * counter and then the daily one, and the daily count is reset lazily on read by comparing today
 * with the timestamp of the last increment.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Counter for received scrobbler events.
 *
 */
public class ScrobblerCounter {

    private static String PREF_NAME = "ScrobblerCounter_pref";
    private WeakReference<Context> contextRef;
    private static ScrobblerCounter instance;

    private static String SPOTIFY_COUNT_KEY =  PREF_NAME + "_from_spotify";
    private static String GENERIC_COUNT_KEY = PREF_NAME + "_from_generic";
    private static String DAILY_COUNT_KEY = PREF_NAME + "_daily_from_generic";
    private static String LAST_TIMESTAMP_KEY = PREF_NAME + "_generic_last_timestamp";

    private SharedPreferences prefs;

    private ScrobblerCounter(){
        //empty
    }

    private ScrobblerCounter(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
        prefs = context.getSharedPreferences(PREF_NAME, ConfigManager.getPrefsMode());
    }

    /**
     * A new instance is built on first use or once the earlier Context has been collected;
     * otherwise the passed Context is ignored.
     */
    public static ScrobblerCounter getInstance(Context context){
        if (instance == null ||
                instance.contextRef == null ||
                instance.contextRef.get() == null) {
            instance = new ScrobblerCounter(context);
        }

        return instance;
    }

    public void recordView(String packageName) {
        try {
            final String TAG = "ScrobblerCounter";
            AppLogger.debug(TAG, "Incrementing scrobbler views count (package: " + packageName + ")");

            if ("com.spotify.mobile.android".equals(packageName) || "com.spotify.music".equals(packageName)){
                // Both Spotify package names feed the same counter, and any other name, including
                // null, goes to the generic count.
                prefs.edit().putInt(SPOTIFY_COUNT_KEY, getSpotifyCount() + 1).apply();
            } else {
                prefs.edit().putInt(GENERIC_COUNT_KEY, getGenericCount() + 1).apply();
            }
            AppLogger.debug(TAG, "Scrobbler views count updated! GLOBAL count: "
                    + getTotalCount()
                    + ", Spotify count: " + getSpotifyCount());
            incrementDaily();
        } catch (Exception e){
            AppLogger.errorWithThrowable("ScrobblerCounter", "Error while incrementing scrobbler counter", e);
        }
    }

    private void incrementDaily(){
        final String TAG = "ScrobblerCounter";
        try {
            // getDailyCount runs checkDailyReset before the new timestamp is stored, so the first
            // event of a new day starts from zero. With 5 counted yesterday, today's first call
            // reads 0 and writes 1 together with the current time.
            prefs.edit().putInt(DAILY_COUNT_KEY, getDailyCount() + 1).apply();
            prefs.edit().putLong(LAST_TIMESTAMP_KEY, System.currentTimeMillis()).apply();
            AppLogger.debug(TAG, "Incremented DAILY scrobbled (now " + getDailyCount() + ")");
        } catch (Exception e){
            AppLogger.errorWithThrowable(TAG, "Error while incrementing daily scrobbler counter", e);
        }
    }

    private void resetDaily(){
        final String TAG = "ScrobblerCounter";
        try {
            prefs.edit().putInt(DAILY_COUNT_KEY, 0).apply();
            AppLogger.debug(TAG, "Daily scrobbled counter reset!");
        } catch (Exception e){
            AppLogger.errorWithThrowable(TAG, "Error while resetting daily scrobbler counter!", e);
        }
    }

    private void checkDailyReset(){
        final String TAG = "ScrobblerCounter";
        try {
            final Calendar lastTimestamp = Calendar.getInstance();
            // A missing timestamp defaults to 0, the epoch, which does not match any current date,
            // so the first read on a fresh install resets the count.
            lastTimestamp.setTimeInMillis(prefs.getLong(LAST_TIMESTAMP_KEY, 0));

            final Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            // Both day of year and year are compared, so the same day number in another year still
            // triggers a reset. Dates follow the device's default time zone.
            if (now.get(Calendar.DAY_OF_YEAR) != lastTimestamp.get(Calendar.DAY_OF_YEAR) ||
                    now.get(Calendar.YEAR) != lastTimestamp.get(Calendar.YEAR)) {
                resetDaily();
            }
        } catch (Exception e){
            AppLogger.errorWithThrowable(TAG, "Error checking daily scrobbled counter! resetting counter..", e);
            resetDaily();
        }
    }

    /**
     * Number of scrobbled events received in today
     */
    public int getDailyCount(){
        final String TAG = "ScrobblerCounter";

        try {
            checkDailyReset();
            return prefs.getInt(DAILY_COUNT_KEY, 0);
        } catch (Exception e){
            AppLogger.errorWithThrowable(TAG, "Error reading getDailyScrobbledCounter", e);
            resetDaily();
            return 0;
        }
    }

    /***
     * Global count of all the scrobbler intents received, including the ones from Spotify.
     */
    public int getTotalCount(){
        return getSpotifyCount() + getGenericCount();
    }

    /***
     * Number of scrobbler intents received from Spotify
     */
    public int getSpotifyCount(){
        // -1 marks a missing preferences object, distinct from the 0 read for a counter never
        // incremented.
        if (prefs != null){
            return prefs.getInt(SPOTIFY_COUNT_KEY, 0);
        }
        return -1;
    }

    /***
     * Number of scrobbler intents received from all the other apps
     */
    public int getGenericCount(){
        if (prefs != null){
            return prefs.getInt(GENERIC_COUNT_KEY, 0);
        }
        return -1;
    }

}
