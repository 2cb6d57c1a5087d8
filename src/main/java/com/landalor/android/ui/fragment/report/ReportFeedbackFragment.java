/*
 * Shows the confirmation screen after feedback is sent: a tinted check icon, a message from
 * getFeedbackMessage and an outlined action button that closes the report. bindViews wires these
 * views and then calls onViewBound, the hook subclasses use for more setup. Back and the action
 * button both finish the host activity.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;
import android.widget.ImageView;

import app.ui.R;
import app.ui.CrowdMenuSource;
import app.ui.RoundedButtonDrawable;
import app.ui.SpacedTextView;
import app.ui.ViewUtils;

public class ReportFeedbackFragment extends ReportFragment implements View.OnClickListener {

    protected SpacedTextView actionView;

    @Override
    protected void bindViews(View v) {
        // setup the leading check icon
        ViewUtils.tintImage(((ImageView) v.findViewById(R.id.check_image_view)),
                R.color.apple);
        // setup the action view
        actionView = ((SpacedTextView) v.findViewById(R.id.action_tv));
        // setup the message view
        ((SpacedTextView) v.findViewById(R.id.post_feedback_message_tv)).setText(
                getFeedbackMessage());
        // initialize the buttons UI
        ViewUtils.setBackground(actionView, new RoundedButtonDrawable.Builder(getHostContext())
                .setNormalStrokeColorRes(R.color.silver)
                .setPressedColorRes(R.color.silver)
                .build());
        // The listener is set before onViewBound, so subclasses can restyle the button and still
        // route its clicks through onClick.
        actionView.setOnClickListener(this);
        // run any required extra setup
        onViewBound(v);
    }

    protected String getFeedbackMessage() {
        return getString(R.string.the_community_received_the_feedback);
    }

    protected void onViewBound(View v) {
        // do nothing.
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        CrowdMenuSource host = getReportActivity();
        // Runs after super.setupActionBar, which turns the up arrow on, so the arrow ends up
        // hidden on this screen.
        host.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        host.supportInvalidateOptionsMenu();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_report_feedback;
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    public boolean onBackPressed() {
        closeReport();
        // Reports the back press as handled after asking the host activity to finish.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_tv) {
            closeReport();
        }
    }

}
