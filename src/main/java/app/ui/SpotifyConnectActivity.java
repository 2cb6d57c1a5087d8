package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.landalor.android.ui.fragment.spotify.SpotifyConnectFragment;

/**
 * The screen that connects a Spotify account (SpotifyConnectFragment). Started for a result by
 * start(); its fragment sets the result.
 */
public class SpotifyConnectActivity extends MxmActivity {

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SpotifyConnectActivity.class), requestCode);
    }

    @Override
    public Fragment onCreatePane() {
        return new SpotifyConnectFragment();
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    /** Shows or hides the toolbar (the connected state shows the Spotify artwork full screen). */
    public void setToolbarVisible(boolean visible) {
        if (getMXMActionBar() != null) {
            getMXMActionBar().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
