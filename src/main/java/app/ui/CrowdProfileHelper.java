package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;

/**
 * Starts the CrowdProfileService fetches of the signed-in user's profile data (score, activity
 * feed, favourites, MusicID history), keeps the "already fetched" flags in its own preferences
 * and broadcasts, within this package, that a fetch has finished. The broadcast actions and flag
 * keys are the "CrowdProfileHelper.*" strings the screens register for.
 */
public class CrowdProfileHelper {

    private static final String PREFS_NAME = "CrowdProfileHelper.CROWD_PROFILE_HELPER_SHARED_PREFS";
    private static final String[] FETCH_FLAGS = {
            PREFS_NAME + ".CROWD_PROFILE_HELPER_FAVORITES_FETCHED",
            PREFS_NAME + ".CROWD_PROFILE_HELPER_PROFILE_ACTIVITY_FETCHED",
            PREFS_NAME + ".CROWD_PROFILE_HELPER_ID_HISTORY_FETCHED"};

    public static final String ACTION_PROFILE_SCORE_GET_UPDATED = "CrowdProfileHelper.ACTION_PROFILE_SCORE_GET_UPDATED";
    public static final String ACTION_PROFILE_ACTIVITY_GET_UPDATED = "CrowdProfileHelper.ACTION_PROFILE_ACTIVITY_GET_UPDATED";
    public static final String CLOUD_GET_UPDATED_COMPLETED = "CrowdProfileHelper.CLOUD_GET_UPDATED_COMPLETED";
    public static final String CLOUD_MUSICID_HISTORY_GET_UPDATED_COMPLETED = "CrowdProfileHelper.CLOUD_MUSICID_HISTORY_GET_UPDATED_COMPLETED";

    private CrowdProfileHelper() {
    }

    public static void getProfileScore(Context context) {
        startService(context, CrowdProfileService.ACTION_PROFILE_SCORE_GET, -1);
    }

    public static void getProfileActivity(Context context) {
        startService(context, CrowdProfileService.ACTION_PROFILE_ACTIVITY_GET, -1);
    }

    public static void getFavourites(Context context) {
        startService(context, CrowdProfileService.ACTION_FAVOURITE_GET, -1);
    }

    public static void getMusicIdHistory(Context context) {
        startService(context, CrowdProfileService.ACTION_MUSICID_GET, -1);
    }

    public static void addFavourite(Context context, long trackId) {
        startService(context, CrowdProfileService.ACTION_FAVOURITE_ADD, trackId);
    }

    public static void removeFavourite(Context context, long trackId) {
        startService(context, CrowdProfileService.ACTION_FAVOURITE_REMOVE, trackId);
    }

    private static void startService(Context context, String action, long trackId) {
        if (context == null) {
            return;
        }
        final Intent intent = new Intent(context, CrowdProfileService.class);
        intent.setAction(action);
        if (trackId >= 0) {
            intent.putExtra("track_id", trackId);
        }
        try {
            context.startService(intent);
        } catch (Exception e) {
            AppLogger.warnWithThrowable("CrowdProfileHelper", "Cannot start " + action, e);
        }
    }

    /**
     * Clears every fetched flag, so the screens wait for the next fetch (a new sign-in).
     */
    public static void initFetchFlags(Context context) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        for (String flag : FETCH_FLAGS) {
            editor.putBoolean(flag, false);
        }
        editor.apply();
    }

    public static boolean isFetched(Context context, String flag) {
        return context != null && getPrefs(context).getBoolean(flag, false);
    }

    public static void markFetched(Context context, String flag) {
        getPrefs(context).edit().putBoolean(flag, true).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode());
    }

    public static void notifyProfileScoreUpdated(Context context) {
        broadcast(context, ACTION_PROFILE_SCORE_GET_UPDATED);
    }

    public static void notifyProfileActivityUpdated(Context context) {
        broadcast(context, ACTION_PROFILE_ACTIVITY_GET_UPDATED);
    }

    public static void notifyCloudGetUpdated(Context context) {
        broadcast(context, CLOUD_GET_UPDATED_COMPLETED);
    }

    public static void notifyMusicIdHistoryUpdated(Context context) {
        broadcast(context, CLOUD_MUSICID_HISTORY_GET_UPDATED_COMPLETED);
    }

    private static void broadcast(Context context, String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Stores the user score that came back with a contribution's feedback as the signed-in
     * user's crowd profile and returns the profile as it was before, so the reward screen can
     * show what changed. Returns null when there was no stored profile; without a new score in
     * the feedback nothing is stored.
     */
    public static MXMCrowdUser getUserAfterFeedback(Context context, MXMCrowdPostFeedback feedback) {
        final MXMCrowdUser oldUser = MXMCrowdUser.loadFromPreferences(context);
        if (feedback != null && feedback.getUserScore() != null) {
            final MXMCrowdUser newUser = feedback.getUserScore();
            newUser.saveToPreferences(context);
            final MXMCoreUser currentUser = MXMCoreUser.getInstance(context);
            if (currentUser != null) {
                currentUser.setCrowdUser(newUser);
            }
            notifyProfileScoreUpdated(context);
        }
        return oldUser;
    }
}
