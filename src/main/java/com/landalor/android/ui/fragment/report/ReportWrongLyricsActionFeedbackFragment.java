/*
 * Feedback screen shown after a wrong-lyrics report. Its action button reads "edit now", uses the
 * edit colours and adds no extra views.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import app.ui.R;

public class ReportWrongLyricsActionFeedbackFragment extends
        ReportActionFeedbackFragment {

    @Override
    protected void bindExtraViews(View rootView) {
    }

    @Override
    protected String getActionText() {
        return getString(R.string.edit_now);
    }

    /**
     * The same edit colour pair that ReportWrongLyricsFragment uses for its highlight.
     */
    @Override
    protected int[] getButtonColors() {
        return ActionStyle.EDIT.getColors();
    }

    @Override
    protected void onActionClick() {

    }

}
