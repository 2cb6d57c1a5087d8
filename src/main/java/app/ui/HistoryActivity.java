package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.profile.ProfileMusicIDResultsFragment;

/**
 * The music ID history: the songs identified so far (ProfileMusicIDResultsFragment), opened from
 * the music ID screen.
 */
public class HistoryActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        return new ProfileMusicIDResultsFragment();
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }
}
