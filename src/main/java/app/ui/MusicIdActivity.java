package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.musicid.MusicIDFragment;

/**
 * The song recognition (music ID) screen: hosts MusicIDFragment. The widget, the lock screen and
 * notifications start it with the extra "com.landalor.android.lyrify.ui.fragment.autostart" (or
 * the action "com.landalor.android.lyrify.action.IDENTIFY") to start listening at once.
 */
public class MusicIdActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        return new MusicIDFragment();
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }
}
