/*
 * Base for media-session listeners. Subclasses must implement start and stop and override only the
 * hooks they need, since the rest do nothing.
 */
package app.ui;

import android.content.Context;
import android.media.RemoteController;

import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;

public abstract class NotificationListenerBase {
    /**
     * The current track; it is package-private so subclasses in this package write it directly.
     */
    TrackInfo track;

    NotificationListenerBase() {
    }

    public interface SessionCallback {
        void onTrackUpdated(TrackInfo track);

        void onPlaybackStateUpdated(TrackInfo track);

        void onSessionEnded(String source);
    }

    public abstract void start(Context context, MXMNotificationListenerService service, SessionCallback callback);

    public abstract void stop();

    public void onPlayingChanged(boolean playing) {
    }

    public void onPlaybackStateChanged(int state) {
    }

    public void onPlaybackPositionUpdate(int newPosition, long lastPlaybackPosition, long timestamp, float playbackSpeedEstimate) {
    }

    public void onPlaybackFlagsChanged(int flags) {
    }

    public void onMetadataUpdated(RemoteController.MetadataEditor metadataEditor) {
    }

    public void togglePlayback(String source) {
    }

    public void skipPrevious(String packageName) {
    }

    public void skipNext(String packageName) {
    }

    /**
     * By default every source counts as active.
     */
    public boolean isSessionActive(String source) {
        return true;
    }
}
