package com.landalor.android.ui.phone;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.LockscreenMainFragment;

import app.ui.MxmActivity;

/**
 * Home of the lockscreen-only app: the account header, the lockscreen settings and the support,
 * feedback and about entries (LockscreenMainFragment), under a transparent, light status bar.
 */
public class LockscreenMainActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        return new LockscreenMainFragment();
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
