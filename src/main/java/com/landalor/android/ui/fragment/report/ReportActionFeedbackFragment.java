/*
 * Turns the feedback confirmation screen into a two-button choice: a filled action button whose
 * text and normal and pressed colours come from subclasses, and a no-thanks link that closes the
 * report. It runs through the base bindViews, which calls onViewBound once the action view has
 * been found and given its click listener.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import app.ui.R;
import app.ui.ColorUtils;
import app.ui.RoundedButtonDrawable;
import app.ui.SpacedTextView;
import app.ui.ViewUtils;

public abstract class ReportActionFeedbackFragment extends ReportFeedbackFragment {

    @Override
    protected void onViewBound(View v) {
        // initialize the action view
        actionView.setText(getActionText());
        actionView.setTextColor(ColorUtils.getColorCompat(getHostContext(), R.color.white));
        // Replaces the outlined background set by the base with a filled one; getButtonColors must
        // return at least two colour resources, index 0 for normal and index 1 for pressed.
        ViewUtils.setBackground(actionView, new RoundedButtonDrawable.Builder(getHostContext())
                .setNormalColorRes(getButtonColors()[0])
                .setPressedColorRes(getButtonColors()[1])
                .build());
        // setup the no thanks view
        ((SpacedTextView) v.findViewById(R.id.no_thanks_tv)).setOnClickListener(this);
        // perform any other setup
        bindExtraViews(v);
    }

    protected abstract void bindExtraViews(View v);

    @Override
    protected String getFeedbackMessage() {
        return super.getFeedbackMessage() + " " +
                getString(R.string.you_can_also_correct_the_lyrics_now);
    }

    protected abstract int[] getButtonColors();

    protected abstract String getActionText();

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_report_send_feedback;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_tv) {
            onActionClick();
        } else if (id == R.id.no_thanks_tv) {
            closeReport();
        }
    }

    protected abstract void onActionClick();

}
