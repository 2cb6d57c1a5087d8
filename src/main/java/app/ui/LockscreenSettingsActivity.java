/*
 * Hosts LockscreenSettingsFragment as its single pane, with a transparent status bar in the light
 * style.
 */
package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.settings.LockscreenSettingsFragment;

public class LockscreenSettingsActivity extends MxmActivity {

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public Fragment onCreatePane() {
        return new LockscreenSettingsFragment();
    }
}
