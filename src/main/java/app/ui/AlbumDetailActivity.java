/*
 * Hosts an album detail fragment on a screen that answers true to hasInterstitial and to the drop
 * shadow, transparent status bar and light status bar queries, so the content can start under the
 * action bar.
 */
package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.AlbumDetailFragment;

public class AlbumDetailActivity extends MxmActivity
{
    @Override
    public boolean hasInterstitial() {
        return true;
    }
    
    @Override
    public boolean hasToShowActionBarDropshadow() {
        return true;
    }
    
    @Override
    public Fragment onCreatePane() {
        return new AlbumDetailFragment();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // On each resume, unless the fragment reports now playing, the action bar is set to
        // overlay the content and the status bar placeholder is made fully transparent. The cast
        // assumes getFragment returns the pane built by onCreatePane.
        if (!((AlbumDetailFragment)this.getFragment()).isNowPlaying()) {
            this.setActionBarOverlay(true);
            this.setStatusBarPlaceholderAlpha(0);
        }
    }
    
    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }
    
    @Override
    public boolean useLightStatusBar() {
        return true;
    }
}
