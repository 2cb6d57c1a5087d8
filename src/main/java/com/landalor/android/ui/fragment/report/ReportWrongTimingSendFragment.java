/*
 * Sends a wrong-sync report without a body. onCreate sets the title, description and tracking name
 * on menuType. performSend posts the feedback type, the track id, either a lyrics id or a subtitle
 * id, the description, the time spent and the host's extras. Every result counts as success, so
 * the feedback screen always follows.
 */
package com.landalor.android.ui.fragment.report;

import android.os.Bundle;

import app.ui.R;
import app.ui.MxmApplication;
import app.ui.StringHelper;

public class ReportWrongTimingSendFragment extends ReportSendFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuType.setTitle(StringHelper.capitalize(getReportTitle()));
        menuType.setDescription(getString(R.string.wrong_timing_description));
        menuType.setTrackingName("subtitle_report_wrong_sync");
    }

    @Override
    protected int getIconResource() {
        return R.drawable.ic_contribute_sync;
    }

    @Override
    protected void onPrepareSend() {
        //nothing to do
    }

    @Override
    protected String getReportTitle() {
        return getResources().getString(R.string.wrong_sync);
    }

    @Override
    protected boolean isResultOk(Object result) {
        // Accepts any result, including null.
        return true;
    }

    @Override
    protected Object performSend() {

        Long lyricsId = null;
        Long subtitleId = null;
        // Exactly one of lyricsId and subtitleId ends up non-null.
        if (getCoreTrack().hasSubtitles()) {
            subtitleId = getLyricsTaskId();
        } else {
            lyricsId = getLyricsTaskId();
        }
        // Without a host, extras is null, and the null host is still passed as context.
        Bundle extras = getReportActivity() != null ? getReportActivity().getExtras() : null;
        return MxmApplication.getReportService().postTrackReportWithoutBody(
                getReportActivity(), menuType.getFeedbackType(),
                getCoreTrack().getTrackId(), lyricsId,
                subtitleId, getReportDescription(),
                menuType.getTimeSpent(), extras, createTurkey());

    }

}
