/*
 * Shows the now-playing pane (PLBLFragment) and owns the lyrics controller that drives it. The
 * controller is built and initialized in onCreate, registered under PLBL_ACTIVITY on each onStart,
 * and released in onDestroy. Between onStart and onStop, the activity tells the playback service,
 * when there is one, that this client started or stopped, passing the same PLBL_ACTIVITY value.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.plbl.PLBLFragment;

import app.ui.PlaybackController.ActivityType;

/**
 * The now-playing screen: the player of the local music with the synced lyrics (PLBLFragment).
 * The notification, the widgets, the now-playing bar and deep links open it. Its lyrics follow
 * MediaPlaybackService through a LyricsControllerMedia.
 */
public class PlblActivity extends LyricsContainerActivity {

    private LyricsControllerMedia lyricsController;

    /**
     * Returns false because this class creates, registers and releases its own
     * LyricsControllerMedia in the lifecycle methods below.
     */
    @Override
    protected boolean hasStandardLyricsControllerLifecycle() {
        return false;
    }

    @Override
    public Fragment onCreatePane() {
        return new PLBLFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lyricsController = new LyricsControllerMedia(this);
        lyricsController.initialize();
    }

    @Override
    public void onStart() {
        super.onStart();
        LyricsController.register(getMasterSourceForController(), lyricsController);
        IMediaPlaybackService service = SpotifyHelper.getService();
        if (service != null) {
            // A failed remote call is only logged, so onStart still completes.
            try {
                service.notifyClientStarted(getMasterSourceForController().getValue());
            } catch (android.os.RemoteException e) {
                AppLogger.errorWithThrowable("PlblActivity", e.getMessage(), e);
            }
        }
    }

    @Override
    public void onStop() {
        // The stop notice goes out before super.onStop, mirroring onStart, which notifies only
        // after super.onStart.
        IMediaPlaybackService service = SpotifyHelper.getService();
        if (service != null) {
            try {
                service.notifyClientStopped(getMasterSourceForController().getValue());
            } catch (android.os.RemoteException e) {
                AppLogger.errorWithThrowable("PlblActivity", e.getMessage(), e);
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The field is nulled after release, so getLyricsController returns null rather than a
        // released controller, and a repeated call skips the release.
        if (lyricsController != null) {
            lyricsController.release();
            lyricsController = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return the latest launch, not the one
        // that created the activity.
        setIntent(intent);
    }

    @Override
    public LyricsController getLyricsController() {
        return lyricsController;
    }

    @Override
    protected ActivityType getMasterSourceForController() {
        return ActivityType.PLBL_ACTIVITY;
    }
}
