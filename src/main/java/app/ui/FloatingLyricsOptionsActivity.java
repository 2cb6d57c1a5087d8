/*
 * Hosts the floating lyrics options fragment as its only pane, under a transparent status bar with
 * light-style icons.
 */
package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.settings.FloatingLyricsOptionsFragment;

public class FloatingLyricsOptionsActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        FloatingLyricsOptionsFragment fragment = new FloatingLyricsOptionsFragment();
        return fragment;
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
