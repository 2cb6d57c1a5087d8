/*
 * Feedback screen shown after a wrong-translation report. Its action button reads "translate now",
 * uses the translation colours and adds no extra views.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import app.ui.R;

public class ReportWrongTranslationActionFeedbackFragment extends
        ReportActionFeedbackFragment {

    @Override
    protected void bindExtraViews(View rootView) {
    }

    @Override
    protected String getActionText() {
        return getString(R.string.translate_now);
    }

    @Override
    protected int[] getButtonColors() {
        return ActionStyle.TRANSLATION.getColors();
    }

    @Override
    protected void onActionClick() {

    }

}
