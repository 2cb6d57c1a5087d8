package app.ui;

import android.content.Context;

import java.util.List;

/**
 * Plays the streaming service's (Spotify's) playlists and tracks from the Spotify screens, through
 * the Spotify service that StreamingManager runs.
 */
public final class StreamingPlayer {

    private static final int SERVICE = 1;
    private static final String TAG = "StreamingPlayer";

    private StreamingPlayer() {
    }

    private static final StatusListener LOG_STATUS = new StatusListener() {
        @Override
        public void onStatusChanged(boolean enabled) {
            AppLogger.debug(TAG, "opened, ready: " + enabled);
        }

        @Override
        public void onStatusError(int code, String message) {
            AppLogger.warn(TAG, "cannot play: " + code + " " + message);
        }
    };

    /** The Spotify service is connected and can play. */
    public static boolean isReady() {
        Context context = MxmApplication.getAppInstance();
        return context != null && StreamingManager.getInstance().canPlay(SERVICE, context);
    }

    /** Plays the playlist (its uri) from the track at position. */
    public static void playTrack(Context context, String playlistId, int position) {
        StreamingManager.getInstance().playPlaylist(SERVICE, playlistId, position, LOG_STATUS);
    }

    /** Plays the track ids from the one at position. */
    public static void playTracks(Context context, List<String> trackIds, int position) {
        StreamingManager.getInstance().playTracks(SERVICE, trackIds, position, LOG_STATUS);
    }

    /** Loads the track ids into the Spotify queue without playing them (shuffled or not). */
    public static void fetchTracks(Context context, List<String> trackIds, int position, boolean shuffle) {
        StreamingManager.getInstance().loadTrackIds(SERVICE, trackIds, shuffle, new ResultListener<Integer>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                AppLogger.warn(TAG, "cannot load the tracks: " + errorMessage);
            }

            @Override
            public void onResult(Integer result, int serviceCount, int serviceErrorCount) {
            }
        });
    }

    /** The screen of the playlist closed: if the playlist plays, it stops. */
    public static void unsubscribe(Context context, String playlistId) {
        StreamingManager manager = StreamingManager.getInstance();
        if (playlistId != null && playlistId.equals(manager.getCurrentPlaylistId(SERVICE))) {
            manager.stop(SERVICE);
        }
    }
}
