/*
 * Hosts the my music settings fragment with a light status bar and an action bar drop shadow.
 */
package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.settings.MyMusicSettingsFragment;

public class MyMusicSettingsActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        return new MyMusicSettingsFragment();
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public boolean hasToShowActionBarDropshadow() {
        return true;
    }
}
