/*
 * Decides when to offer per-track actions in the player bottom sheet or the floating footer, and
 * reads the timings and content for them from the track-actions service config. maybeQueueTrack is
 * the entry point: it checks the network, the track ids, shouldShow, a selected account and
 * billing, then runs the caller's task for each new track id. Play counts are kept in private
 * SharedPreferences; the last-marked track ids, pending ids and the action cache are static fields
 * shared by all callers. sendSurveyEvent reports survey steps to analytics.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.landalor.android.model.ModelTrack;
import com.landalor.android.model.actions.MXMTrackAction;
import com.landalor.android.model.service.MXMServiceTrackActions;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackActionsManager {

    public static enum DisplayLocation {
        PLAYER_BOTTOM_SHEET, FLOATING_FOOTER_VIEW
    }

    public static enum SurveyStep {
        GET_STARTED, SHOW_QUESTION, SELECTION, ANSWERED;

        /**
         * Enum constants are single shared instances, so this flag is one value per step for the
         * whole process, not one per survey.
         */
        private boolean collapsed;

        public boolean isCollapsed() { return collapsed; }
        public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }
    }

    // Milliseconds (not seconds)
    public static long getShowDelayMillis(DisplayLocation loc) {
        int result;
        switch (loc) {
            case PLAYER_BOTTOM_SHEET:
                result = getTrackActions().getTrackStartOpeningDelayPlayerBottomSheet();
                break;
            case FLOATING_FOOTER_VIEW:
                result = getTrackActions().getTrackStartOpeningDelayFloatingFooter();
                break;
            default:
                result = 20;
                break;
        }
        return result * 1000L;
    }

    // Milliseconds (not seconds)
    public static long getIntervalMillis(DisplayLocation loc) {
        int result;
        switch (loc) {
            case PLAYER_BOTTOM_SHEET:
                result = getTrackActions().getTrackEndClosingAnticipationPlayerBottomSheet();
                break;
            default:
                result = 3;
                break;
        }
        return result * 1000L;
    }

    // Milliseconds (not seconds)
    public static long getRepeatDelayMillis(DisplayLocation loc) {
        int result;
        switch (loc) {

            case FLOATING_FOOTER_VIEW:
                result = getTrackActions().getDurationFloatingFooter();
                break;
            default:
                result = 60;
                break;
        }
        return result * 1000L;
    }

    private static boolean isActionEnabled(DisplayLocation loc) {
        switch (loc) {
            case PLAYER_BOTTOM_SHEET:
                return getTrackActions().isPlayerBottomSheetEnabled();
            case FLOATING_FOOTER_VIEW:
                return getTrackActions().isFloatingFooterEnabled();
            default:
                return false;
        }
    }

    private static MXMServiceTrackActions getTrackActions() {
        return ConfigManager.getService(ServiceType.TRACK_ACTIONS).getTrackActions();
    }

    /**
     * The grace number is how many recorded plays must pass before showing. A location without a
     * case gets 0, which any count meets.
     */
    private static int getPlayedLimit(DisplayLocation loc) {
        switch (loc) {
            case PLAYER_BOTTOM_SHEET:
                return getTrackActions().getGraceTracksNumberPlayerBottomSheet();
            case FLOATING_FOOTER_VIEW:
                return getTrackActions().getGraceTracksNumberFloatingFooter();
        }
        return 0;
    }

    // Milliseconds (not seconds)
    public static long getMinDelayMillis(DisplayLocation loc) {
        int result;
        switch (loc) {
            case PLAYER_BOTTOM_SHEET:
                result = getTrackActions().getDelayOnInteractionPlayerBottomSheet();
                break;
            case FLOATING_FOOTER_VIEW:
                result = getTrackActions().getDelayOnInteractionFloatingFooter();
                break;
            default:
                result = 2;
                break;
        }
        return result * 1000L;
    }

    /**
     * A missing context counts as not reached, which blocks showing. With a grace number of 3,
     * counts 0 to 2 return false and the third recorded play returns true.
     */
    private static boolean hasReachedPlayLimit(Context context, DisplayLocation loc) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) {
            return false;
        }
        int count = prefs.getInt(getPlayCountKey(loc), 0);
        return count >= getPlayedLimit(loc);
    }



    /**
     * All three checks must pass: the location is enabled in config, enough plays are recorded,
     * and the track differs from the one last marked here (-1 when none is marked).
     */
    private static boolean shouldShow(Context context, DisplayLocation loc, long trackId) {
        if (!isActionEnabled(loc)) {
            return false;
        }

        if (!hasReachedPlayLimit(context, loc)) {
            return false;
        }

        if (getLastTrackId(loc) == trackId) {
            return false;
        }

        return true;
    }

    public static void resetPlayCount(Context context, DisplayLocation loc) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) {
            return;
        }

        prefs.edit().remove(getPlayCountKey(loc)).apply();
    }


    /**
     * Going through the application context means every caller reads the same preferences file,
     * whichever Activity or Service is passed.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (context == null) {
            return null;
        }
        context = context.getApplicationContext();
        return context.getSharedPreferences("TrackActionsManager.PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Increment play count
     */
    private static void incrementPlayCount(Context context, DisplayLocation loc) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) {
            return;
        }

        String key = getPlayCountKey(loc);

        int count = prefs.getInt(key, 0);
        // apply writes to disk in the background, but later reads in this process already see the
        // new value.
        prefs.edit().putInt(key, count + 1).apply();
    }

    private static String getPlayCountKey(DisplayLocation loc) {
        // Appending the enum name keeps one counter per location, ending for example in
        // _FLOATING_FOOTER_VIEW.
        return "TrackActionsManager.PREFS.TRACKS_PLAYED_SINCE_LAST_LYRICS_QUESTION_" + loc;
    }

    /**
     * Kept only in memory, so the marks are lost when the process restarts, while the play counts
     * persist.
     */
    private static HashMap<DisplayLocation, Long> lastTrackIds = new HashMap<>();

    public static void clearLastTrack(DisplayLocation loc) {
        lastTrackIds.remove(loc);
    }

    private static long getLastTrackId(DisplayLocation loc) {
        Long v = lastTrackIds.get(loc);
        if (v != null) {
            return v;
        }
        return -1;
    }

    public static void setLastTrackId(long trackId, DisplayLocation loc) {
        lastTrackIds.put(loc, trackId);
    }

    /**
     * Adds one to the stored count and removes the mark, so the same track can pass shouldShow
     * again.
     */
    public static void recordPlay(Context context, DisplayLocation loc) {
        incrementPlayCount(context, loc);
        clearLastTrack(loc);
    }

    /**
     * For each location, the ids whose task has already started. clearPending empties a list so
     * those ids can queue again.
     */
    private static HashMap<DisplayLocation, ArrayList<Long>> pendingTrackIds = new HashMap<>();

    private static ArrayList<Long> getPendingList(DisplayLocation loc) {
        return pendingTrackIds.get(loc);
    }

    private static ArrayList<Long> getOrCreatePendingList(DisplayLocation loc) {
        ArrayList<Long> v = getPendingList(loc);
        if (v == null) {
            v = new ArrayList<>();
            pendingTrackIds.put(loc, v);
        }
        return v;
    }

    /**
     * Guards the check and add on the pending lists, so two callers cannot start a task for the
     * same id.
     */
    private static final Object lock = new Object();

    public static void maybeQueueTrack(Context context, TrackActionsTask task, ModelTrack track, DisplayLocation loc) {
        if (context == null) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(context)) {
            // offline
            return;
        }

        if (track == null || track.initFields() == null
                || track.getTrack() == null || track.initFields().getTrackId() == -1
                || track.getTrack().getLocalTrackId() == -1) {
            return;
        }
        final long trackId = track.getTrack().getLocalTrackId();

        if (!TrackActionsManager.shouldShow(context, loc, trackId)) {
            return;
        }
        // The mark is set before the account and billing checks. A track stopped by those checks
        // is still marked and cannot pass shouldShow here until recordPlay or clearLastTrack
        // removes the mark.
        TrackActionsManager.setLastTrackId(trackId, loc);

        if (!UserAccountManager.hasSelectedAccount(context)) {
            return;
        }

        // The task is started only when billing is reported unavailable.
        if (InappHelper.isBillingAvailable()) {
            return;
        }

        synchronized (lock) {
            ArrayList<Long> pendingList = TrackActionsManager.getOrCreatePendingList(loc);
            // Id 0 is never queued, and an id already pending is skipped, so each track starts the
            // task at most once per location until clearPending.
            if (trackId != 0 && !pendingList.contains(trackId)) {
                pendingList.add(trackId);
                TrackActionsTask newTask = task;
                // The caller's task runs on the thread pool with the track as its only argument.
                AsyncTaskUtils.executeOnThreadPool(newTask, new ModelTrack[]{track});
            }
        }
    }

    public static void clearPending(DisplayLocation loc) {
        final ArrayList<Long> pending = getPendingList(loc);
        if (pending != null) {
            pending.clear();
        }
    }

    private static BoundedCache<Long, MXMTrackAction> trackActionCache;

    /**
     * The cache is created at first use with the capacity from config at that moment.
     * flushTrackActionCache only empties it, so a later config change does not resize it.
     */
    public static BoundedCache<Long, MXMTrackAction> getTrackActionCache() {
        if (trackActionCache == null) {
            trackActionCache = new BoundedCache<Long, MXMTrackAction>(getTrackActions().getIdsCacheSize());
        }
        return trackActionCache;
    }

    /**
     * Only the floating footer has a timeout; the bottom sheet gets -1.
     */
    public static long getFooterTimeoutMillis(DisplayLocation loc) {
        switch (loc) {
            case FLOATING_FOOTER_VIEW:
                int result = getTrackActions().getRefreshAdsDelayOnNotUserInteractionFloatingFooter();
                return result * 1000L;

        }
        return -1L;
    }

    public static String getTitle(DisplayLocation loc) {
        switch (loc) {
            case PLAYER_BOTTOM_SHEET:
                return getTrackActions().getActionsCategoryPlayerBottomSheet();
            case FLOATING_FOOTER_VIEW:
                return getTrackActions().getActionsCategoryFloatingFooter();

        }
        return null;
    }

    /**
     * Locations without a case get -1 here, and null from getTitle and getOptions.
     */
    public static int getMaxCount(DisplayLocation loc) {
        switch (loc) {
            case PLAYER_BOTTOM_SHEET:
                return getTrackActions().getNumAnswersPlayerBottomSheet();
            case FLOATING_FOOTER_VIEW:
                return getTrackActions().getNumAnswersFloatingFooter();

        }
        return -1;
    }

    public static ArrayList<String> getOptions(DisplayLocation loc) {
        switch (loc) {
            case PLAYER_BOTTOM_SHEET:
                return getTrackActions().getIdsListPlayerBottomSheet();
            case FLOATING_FOOTER_VIEW:
                return getTrackActions().getIdsListFloatingFooter();

        }
        return null;
    }


    public static void flushTrackActionCache() {
        if (trackActionCache != null) {
            trackActionCache.clear();
        }
    }

    /**
     * Each call can send two events: a named analytics event, and a bundle event that holds the
     * location, topic "lyrics", question id, lyrics id and track id. The answer id is added when
     * one is given. SELECTION also adds time_spent. ANSWERED sets no event name, so it sends
     * nothing.
     */
    public static void sendSurveyEvent(Context context,
                                       DisplayLocation loc,
                                       SurveyStep how,
                                       String questionId, long lyricsId, long trackId,
                                       String responseId, long duration) {
        if (context == null) {
            return;
        }
        String where = null;
        switch (loc) {

            case PLAYER_BOTTOM_SHEET:
                where = "player";
                break;
            case FLOATING_FOOTER_VIEW:
                where = "floating";
                break;
        }
        Bundle params = new Bundle();
        params.putString("context", where);
        params.putString("topic", "lyrics");
        params.putString("questionId", questionId);
        params.putLong("trackId", trackId);
        params.putLong("lyricsId", lyricsId);
        if (responseId != null) {
            params.putString("answerId", responseId);
        }
        String bundleEventName = null;
        String gaEventName = null;
        switch (how) {

            case GET_STARTED:
                gaEventName = "i:survey.intro.showed";
                bundleEventName = "survey_intro_showed"; // ctx: player/floating
                break;
            case SHOW_QUESTION:
                gaEventName = "i:survey.question.showed";
                bundleEventName = "survey_question_showed";  // ctx: player/floating
                break;
            case SELECTION:
                gaEventName = "i:survey.question.completed";
                params.putLong("time_spent", duration);    // ctx: player/floating
                bundleEventName = "survey_question_completed";
                break;
        }
        if (gaEventName != null) {
            AnalyticsHelper.logEvent(context, gaEventName);
        }
        if (bundleEventName != null) {
            AnalyticsHelper.sendBundleEvent(bundleEventName, params);
        }
    }
}
