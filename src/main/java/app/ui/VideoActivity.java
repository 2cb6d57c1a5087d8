/*
 * Hosts VideoFragment full-screen with a transparent action bar and a hidden, transparent status
 * bar placeholder on a black background. It gives the base class its own LyricsController, names
 * itself VIDEO_ACTIVITY to the playback controller, and opts into the standard lyrics-controller
 * lifecycle.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.VideoFragment;

public class VideoActivity extends MxmActivity {

    /**
     * Assigned in onCreate after super.onCreate; getLyricsController returns null before that
     * point.
     */
    private LyricsController lyricsController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarOverlay(true);
        setStatusBarPlaceholderBackground(R.color.black);
        setStatusBarPlaceholderAlpha(0);
        setStatusBarPlaceholderVisibility(false);
        setActionBarBackgroundAlpha(0);

        lyricsController = new LyricsController();
    }

    @Override
    public Fragment onCreatePane() {
        return new VideoFragment();
    }

    @Override
    protected boolean hasStandardLyricsControllerLifecycle() {
        return true;
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    protected boolean useTransparentNavigationBar() {
        return true;
    }

    @Override
    public PlaybackController.ActivityType getMasterSourceForController() {
        return PlaybackController.ActivityType.VIDEO_ACTIVITY;
    }

    @Override
    public LyricsController getLyricsController() {
        return this.lyricsController;
    }
}
