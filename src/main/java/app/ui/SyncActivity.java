/*
 * Hosts SyncFragment edge to edge: the action bar is overlaid, and its background and the status
 * bar placeholder are fully transparent. The title is empty and both system bars are transparent.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.crowd.SyncFragment;

public class SyncActivity extends MxmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarOverlay(true);
        setActionBarBackgroundAlpha(0);
        setStatusBarPlaceholderAlpha(0);
        ToolbarUtils.setTitle(this, "");
    }

    @Override
    public Fragment onCreatePane() {
        return new SyncFragment();
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    protected boolean useTransparentNavigationBar() {
        return true;
    }

    /**
     * Opts out of the base class's standard lyrics-controller lifecycle.
     */
    @Override
    protected boolean hasStandardLyricsControllerLifecycle() {
        return false;
    }

}
