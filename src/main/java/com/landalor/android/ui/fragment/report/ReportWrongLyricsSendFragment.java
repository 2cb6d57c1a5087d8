package com.landalor.android.ui.fragment.report;

import android.os.Bundle;

import app.ui.R;
import app.ui.CrowdMenuSource;
import app.ui.MxmApplication;

public class ReportWrongLyricsSendFragment extends ReportSendFragment {

    @Override
    protected int getIconResource() {
        return R.drawable.ic_contribute_add;
    }

    @Override
    protected void onPrepareSend() {
        //nothing to do by default
    }

    @Override
    protected String getReportTitle() {
        return getResources().getString(R.string.report_dialog_wrong_lyrics);
    }

    @Override
    protected boolean isResultOk(Object result) {
        // Every completed send counts as success; the result object is never inspected.
        return true;
    }

    @Override
    protected Object performSend() {
        Long lyricsId = null;
        Long subtitleId = null;
        String source = null;
        Bundle extras = null;
        // Without a host, source and extras stay null and the id is taken from the core track.
        if (getReportActivity() != null) {
            source = getReportActivity().getSource();
            extras = getReportActivity().getExtras();
        }
        // A review source reports the crowd lyrics id. Otherwise synced lyrics are reported by
        // their subtitle id and everything else by the lyrics id, so exactly one of the two is
        // non-null.
        if (source != null && source.equals(CrowdMenuSource.TrackCallback.REVIEW.getName())
                && getCrowdLyrics() != null) {
            lyricsId = getCrowdLyrics().getLyricsId();
        } else if (getCoreTrack().hasSubtitles()) {
            subtitleId = getLyricsTaskId();
        } else {
            lyricsId = getLyricsTaskId();
        }
        // The payload is the selected_text form carrying line positions.
        return MxmApplication.getReportService().postTrackReport(
                getReportActivity(), menuType.getFeedbackType(),
                buildPayload(false), getCoreTrack().getTrackId(),
                lyricsId, subtitleId, getReportDescription(),
                menuType.getTimeSpent(), extras, createTurkey());

    }

}
