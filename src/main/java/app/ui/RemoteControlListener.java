/*
 * Follows the current media session through Android's legacy RemoteController API and reports it
 * to a SessionCallback. start must run first: it stores the callback, builds a RemoteController
 * from the given context and service, and registers it with the AudioManager. Playback-position
 * and metadata updates fill one shared TrackInfo held in the inherited track field and forward it
 * to the callback. stop and onPlayingChanged discard that record, so the next update starts a
 * fresh one. Each update reads the client's package name through reflection.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.Build;
import android.text.TextUtils;

import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class RemoteControlListener extends NotificationListenerBase {
    private static final String TAG = "MXMNotificationListener";
    /**
     * Null until start runs, which is why the transport methods return early when it is missing.
     */
    private RemoteController remoteController;
    /**
     * Null until start runs; each handler checks it before every callback call.
     */
    private SessionCallback callback;

    @Override
    public void start(Context context, MXMNotificationListenerService service, SessionCallback f) {
        AppLogger.debug(TAG,
                "init() called with: "
                        + "context = [" + context + "], callback = [" + f + "]");
        this.callback = f;
        remoteController = new RemoteController(context,
                service

        );
        AudioManager mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The controller must be registered with the AudioManager before it can receive client
        // updates.
        mAudioManager.registerRemoteController(remoteController);
    }

    @Override
    public void stop() {
        // Only the track record is cleared here; the controller stays registered and the callback
        // is kept.
        track = null;
    }

    @Override
    public void onPlayingChanged(boolean state) {
        AppLogger.debug(TAG, "onClientChange: ");
        // The record is cleared before the session end is reported, so the next position or
        // metadata update rebuilds it from empty. The end is reported only after start has set
        // both fields, and the package name may be null if reflection fails.
        track = null;
        if (remoteController != null && callback != null) {
            callback.onSessionEnded(getClientPackageName(remoteController));
        }
    }

    @Override
    public void onPlaybackPositionUpdate(int rawState, long stateChangeTimeMs, long currentPosMs, float speed) {
        try {

            AppLogger.debug(TAG,
                    "onClientPlaybackStateUpdate() called with: "
                            + "state = [" + rawState + "], stateChangeTimeMs = [" + stateChangeTimeMs
                            + "], currentPosMs = [" + currentPosMs + "], speed = [" + speed + "]");
            // Either handler may be the first to run after a reset, so each one creates the record
            // if it is missing.
            if (track == null) {
                track = new TrackInfo();
            }

            track.position = currentPosMs;
            track.positionTimestamp = stateChangeTimeMs;
            // Only PLAYSTATE_PLAYING counts as playing; paused, buffering and every other state
            // map to false.
            track.playing = rawState == RemoteControlClient.PLAYSTATE_PLAYING;
            track.source = getClientPackageName(remoteController);

            // Position updates are forwarded every time, while metadata is forwarded only when it
            // changes.
            if (callback != null) {
                callback.onPlaybackStateUpdated(track);
            }

            AppLogger.debug(TAG, "state - rawState: " + rawState);
            AppLogger.debug(TAG, "state - playing: " + (rawState == RemoteControlClient.PLAYSTATE_PLAYING));
            AppLogger.debug(TAG, "state - position: " + currentPosMs);
        } catch (Exception e) {
            // The exception is logged and swallowed so that it does not escape the event handler.
            // The current track, which may be partly filled, is logged with it.
            AppLogger.errorWithThrowable(TAG, "error while processing the 'onClientPlaybackStateUpdate' event", e);
            ScrobbleLogger.logException(e);
            ScrobbleLogger.logScrobbledSong(track);
        }
    }

    @Override
    public void onMetadataUpdated(RemoteController.MetadataEditor metadataEditor) {
        try {
            AppLogger.debug(TAG, "onClientMetadataUpdate() called with: "
                    + "metadataEditor = [" + metadataEditor + "]");

            AppLogger.debug(TAG, "NEW meta - track: " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "unknown"));
            AppLogger.debug(TAG, "NEW meta - album: " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "unknown"));
            AppLogger.debug(TAG, "NEW meta - artist: " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "unknown"));

            if (track == null) {
                track = new TrackInfo();
            }
            // The comparison uses the same "unknown" defaults as the stored values. If the same
            // title, album and artist arrive again, no callback fires. If any one of them differs,
            // all fields are refreshed and reported.
            if (
                    !metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "unknown").equals(track.album)
                            || !metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "unknown").equals(track.artist)
                            || !metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "unknown").equals(track.track)
            ) {

                AppLogger.debug(TAG, "meta - track: " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "unknown"));
                AppLogger.debug(TAG, "meta - album: " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "unknown"));
                AppLogger.debug(TAG, "meta - artist: " + metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "unknown"));

                track.track = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, "unknown");
                track.album = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "unknown");
                track.artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, "unknown");
                // A missing duration becomes 0.
                track.duration = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 0l);
                track.source = getClientPackageName(remoteController);

                // let's see if we can get artist name from METADATA_KEY_ALBUMARTIST
                if (TextUtils.equals(track.artist, "unknown")) {
                    // If the album artist is also missing, the artist stays "unknown".
                    track.artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "unknown");
                }

                if (callback != null) {
                    callback.onTrackUpdated(track);
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "error while processing the 'onClientMetadataUpdate' event", e);
            ScrobbleLogger.logException(e);
            ScrobbleLogger.logScrobbledSong(track);
        }
    }

    @Override
    public void togglePlayback(String source) {
        if (remoteController == null) {
            return;
        }
    }

    @Override
    public void skipPrevious(String source) {
        if (remoteController == null) {
            return;
        }
    }

    @Override
    public void skipNext(String source) {
        if (remoteController == null) {
            return;
        }
    }

    /**
     * Looks up the controller's package-name method by name through reflection and invokes it. Any
     * failure, such as the method being absent or the call throwing, is logged and gives null, so
     * callers must accept a null source.
     */
    private String getClientPackageName(RemoteController remoteController) {
        try {
            Method method = RemoteController.class.getDeclaredMethod("getRemoteControlClientPackageName");
            if (method != null) {
                return (String) method.invoke(remoteController);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "error while extracting source package", e);
            ScrobbleLogger.logException(e);
        }
        return null;
    }
}
