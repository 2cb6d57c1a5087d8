/*
 * Uploads counts of the user's tracks, artists, albums and playlists as a stats post, at most
 * about once per day, on an AsyncTask. sendUserInfoIfDue reads the last-send timestamp from shared
 * preferences, keeps one static task, and starts it only when sending is enabled, a day has passed
 * and the task is not already running. The task collects the counts, posts them, and then records
 * the current time in the same preferences entry that the due check reads.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.landalor.android.model.MXMTurkey;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class UserInfoSender {

    private static SendUserInfoTask sendTask;
    /**
     * Starts false; while false, sendUserInfoIfDue still builds a task but never runs it.
     */
    private static boolean sendEnabled = false;
    static class SendUserInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a queued or running task does not keep the context alive; a cleared
         * reference makes the run do nothing.
         */
        private WeakReference<Context> contextRef;
        /**
         * Constructor
         */
        public SendUserInfoTask(final Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(final Void... params) {
            // Renames the pool thread so this work is identifiable in thread dumps.
            Thread.currentThread().setName("AsyncTask - " + getClass().getName());
            try {
                final Context context = contextRef.get();
                if (context != null) {
                    final long numTracks = SpotifyHelper.getTrackCount(context);
                    final long numArtist = SpotifyHelper.getArtistCount(context);
                    final long numAlbums = SpotifyHelper.getAlbumCount(context);
                    final long numPlaylist = SpotifyHelper.getPlaylistCount(context);
                    final JsonObjectNode rootSender = new JsonObjectNode();
                    rootSender.put("num_track", Long.valueOf(numTracks));
                    rootSender.put("num_artist", Long.valueOf(numArtist));
                    rootSender.put("num_album", Long.valueOf(numAlbums));
                    rootSender.put("num_playlist", Long.valueOf(numPlaylist));

                    // The counts are built as a JsonObjectNode and re-parsed into an org.json
                    // JSONObject for the post; the outcome is only logged.
                    if (MxmApplication.getUserSession().post(context, "stats", "library_size", new JSONObject(rootSender.toString()), new MXMTurkey(RequestPriority.REFRESH)).execute().isSuccessful()) {
                        AppLogger.debug("SendUserInfoHelper", "data was sent successfully");
                    } else {
                        AppLogger.debug("SendUserInfoHelper", "problem sending data");
                    }
                    // The timestamp is written whether the post succeeded or not, so a failed send
                    // is not retried until another day has passed.
                    final SharedPreferences prefs = context.getSharedPreferences("SendUserInfoHelper.SEND_USER_INFO", ConfigManager.getPrefsMode());
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("SendUserInfoHelper.SEND_USER_INFO.SEND_USER_INFO_LAST_TIMESTAMP", System.currentTimeMillis());
                    editor.commit();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Validates if the {@link UserInfoSender} should send the info about user
     * library or not
     *
     * @param context The Context used to instantiate the
     *            {@link SendUserInfoTask}
     */
    public static void sendUserInfoIfDue(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("SendUserInfoHelper.SEND_USER_INFO", ConfigManager.getPrefsMode());
        final long lastTimestamp = prefs.getLong("SendUserInfoHelper.SEND_USER_INFO.SEND_USER_INFO_LAST_TIMESTAMP", 0);
        // A missing timestamp reads as 0, so the first call is always due; e.g. a last send at
        // 1,000,000 ms is due once the clock passes 87,400,000 ms.
        final boolean moreThan24H = (System.currentTimeMillis() - lastTimestamp) > DateUtils.DAY_IN_MILLIS;
        // An AsyncTask can execute only once, so any task that is not currently running is
        // replaced with a fresh one before it may be started.
        if ((sendTask == null) || (AsyncTask.Status.RUNNING.equals(sendTask.getStatus()) == false)) {
            sendTask = new SendUserInfoTask(context);
        }
        try {
            if (sendEnabled) {
                // The RUNNING check stops a second send from starting while one is already in
                // progress.
                if (moreThan24H && (AsyncTask.Status.RUNNING.equals(sendTask.getStatus()) == false)) {
                    sendTask.execute();
                }
            }
        } catch (final Exception e) {
            AppLogger.errorWithThrowable("SendUserInfoHelper", "Execution of task has failed", e);
        }
    }
}
