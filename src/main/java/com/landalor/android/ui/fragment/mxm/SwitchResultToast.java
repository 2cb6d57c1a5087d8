package com.landalor.android.ui.fragment.mxm;

import android.widget.Toast;

import app.ui.R;

/**
 * Shows a short toast with the account-switch result text through the application context, and
 * shows nothing when the fragment has no activity.
 */
class SwitchResultToast implements Runnable {

    /**
     * Must be set before run executes, since run dereferences it without a null check.
     */
    MXMLoginFragment fragment;

    @Override
    public void run() {
        if (fragment.getActivity() != null) {
            Toast.makeText(
                    fragment.getActivity().getApplicationContext(),
                    fragment.getActivity().getString(
                            R.string.fragment_settings_account_switch_result),
                    Toast.LENGTH_SHORT).show();
        }

    }
}
