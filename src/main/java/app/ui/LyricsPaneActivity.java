/*
 * Hosts XLBLFragment with its own LyricsController and PlaybackTimer, registered under
 * MUSICID_ACTIVITY. Both are created in onCreate. The timer is attached as the controller's player
 * in onStart, before super.onStart, and detached in onStop. The controller is disposed in
 * onDestroy. hasStandardLyricsControllerLifecycle returns false while these callbacks manage the
 * controller.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.ui.fragment.plbl.XLBLFragment;

import app.ui.PlaybackController.ActivityType;

/**
 * The Class LyricsPaneActivity.
 *
 * A simple activity container to host XLBLFragment.
 */
public class LyricsPaneActivity extends LyricsContainerActivity {

    private LyricsController lyricsController;

	private PlaybackTimer lyricsTracker;
	
	@Override
	protected boolean hasStandardLyricsControllerLifecycle() {
        return false;
    }

	@Override
	public Fragment onCreatePane() {
		return new XLBLFragment();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        getAppIndexUtils().onCreate(this);
        super.onCreate(savedInstanceState);

        lyricsController = new LyricsController();
        lyricsController.initialize();
        lyricsTracker = new PlaybackTimer();
    }

    @Override
	public void onStart() {
        getAppIndexUtils().onStart(this);
        // Registration and player attachment happen before super.onStart runs.
        LyricsController.register(getMasterSourceForController(), getLyricsController());
        lyricsController.setPlayer(lyricsTracker);
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
        lyricsController.setPlayer((PlaybackController) null);
		super.onStop();
        getAppIndexUtils().onStop(this);
	}
	
	@Override
	public void onDestroy() {
		getAppIndexUtils().release();
        if (lyricsController != null) {
            lyricsController.dispose();
            // Nulling after dispose keeps a later onDestroy path from disposing it twice.
            lyricsController = null;
        }
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// The intent is only replaced: super is not called and the fragment does not reload its
		// track.
		setIntent(intent);
	}
	
	@Override
    public boolean onSearchRequested() {
		if (ViewUtils.isSearchBlocked(this)) {
			return false;
		}
		return super.onSearchRequested();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The options menu is hidden while search is blocked.
		return ! ViewUtils.isSearchBlocked(this);
	}

    @Override
    public LyricsController getLyricsController() {
        return lyricsController;
    }

	public PlaybackTimer getLyricsTracker() {
		return lyricsTracker;
	}

    @Override
    protected ActivityType getMasterSourceForController() {
        return ActivityType.MUSICID_ACTIVITY;
    }
}
