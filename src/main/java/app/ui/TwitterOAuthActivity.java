/*
 * Hosts TwitterOAuthFragment with a transparent, light status bar and an empty options menu, and
 * records an analytics event each time it starts.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.landalor.android.ui.fragment.TwitterOAuthFragment;

public class TwitterOAuthActivity extends MxmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment onCreatePane() {
        return new TwitterOAuthFragment();
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fires on every onStart, so each return to the screen is counted again.
        AnalyticsHelper.trackEvent("view.twitter.oauth.showed");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
