/*
 * Hosts SpotifyOAuthFragment in a dimmed, reduced-size window, with an invisible action bar over
 * the content and an opaque status bar.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.WindowManager;

import com.landalor.android.ui.fragment.spotify.SpotifyOAuthFragment;

public class SpotifyOAuthActivity extends MxmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarOverlay(true);
        // Alpha 0 hides the action bar, and overlay mode lets the content use its space.
        getMXMActionBar().setAlpha(0);
    }

    @Override
    public Fragment onCreatePane() {
        return new SpotifyOAuthFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // The window is resized on each start; e.g. a 1080x1920 screen gives a 972x1536
            // window, with the background behind it dimmed at 0.8.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0.8f;
            params.width = (int) (0.9 * ViewUtils.getRealScreenWidth((Context) this));
            params.height = (int) (0.8 * ViewUtils.getRealScreenHeight(this));
            getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean useTransparentStatusBar() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true with no items keeps the options menu empty.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
