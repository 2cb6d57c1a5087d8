package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.settings.ShareOptionsFragment;

/**
 * The sharing accounts screen (Twitter, Last.fm, Facebook), opened by ShareManager when a share
 * needs an account that is not linked yet.
 */
public class ShareOptionsActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        return new ShareOptionsFragment();
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }
}
