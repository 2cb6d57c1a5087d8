/*
 * Hosts XLBLFragment for tracks opened from a push notification and passes lifecycle calls to the
 * app index helper. It logs a click when the intent carries the push flag. A new intent replaces
 * the current one and reloads the fragment's track.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.ui.fragment.plbl.XLBLFragment;

public class PushNotificationActivity extends LyricsContainerActivity {

	@Override
	public Fragment onCreatePane() {
		return new XLBLFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    getAppIndexUtils().onCreate(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
	    getAppIndexUtils().onStart(this);
		super.onStart();
		
		try {
			// The flag is read on every onStart, so restarting with the same intent logs the click
			// again. Any exception while reading or logging is swallowed so start-up goes on.
			boolean fromPush = getIntent().getBooleanExtra("ModelTrackFROM_PUSHParam", false);

			if(fromPush){
				//track clicks on push notifications
				AnalyticsHelper.trackView("view.notification.pushnotification.clicked");
				AnalyticsHelper.logMxmEvent(this, "i:view.notification.pushnotification.clicked");
			} 
		} catch (Exception e) {
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();
		getAppIndexUtils().onStop(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getAppIndexUtils().release();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
        setIntent(intent);
        // getFragment can be null before the pane exists, hence the check.
        XLBLFragment f = (XLBLFragment) getFragment();
        if (null != f) {
            f.reloadTrack();
        }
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
		// Returning false hides the options menu while search is blocked.
		return ! ViewUtils.isSearchBlocked(this);
	}
}
