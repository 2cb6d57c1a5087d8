/*
 * Feedback screen shown after a wrong-timing report. Its action button reads "sync now", uses the
 * sync colours and adds no extra views.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import app.ui.R;

public class ReportWrongTimingActionFeedbackFragment extends
        ReportActionFeedbackFragment {

    @Override
    protected void bindExtraViews(View rootView) {
    }

    @Override
    protected String getActionText() {
        return getString(R.string.sync_now);
    }

    @Override
    protected int[] getButtonColors() {
        return ActionStyle.SYNC.getColors();
    }

    @Override
    protected void onActionClick() {

    }

}
