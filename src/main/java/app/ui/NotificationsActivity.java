/*
 * Shows a NotificationsFragment as its only pane, with a transparent, light status bar and a drop
 * shadow under the action bar.
 */
package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.crowd.NotificationsFragment;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

public class NotificationsActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        MXMFragment fragment = new NotificationsFragment();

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

    @Override
    public boolean hasToShowActionBarDropshadow() {
        return true;
    }
}
