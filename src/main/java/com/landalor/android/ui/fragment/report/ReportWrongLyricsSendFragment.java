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
        Long translationId = null;
        String source = null;
        Bundle extras = null;
        // Without a host, source and extras stay null and the id is taken from the core track.
        if (getHostActivity2() != null) {
            source = getHostActivity2().getSource();
            extras = getHostActivity2().getExtras();
        }
        // A review source reports the crowd lyrics id. Otherwise translations set translationId
        // and everything else sets lyricsId, so exactly one of the two is non-null.
        if (source != null && source.equals(CrowdMenuSource.TrackCallback.REVIEW.getName())) {
            lyricsId = getCrowdLyrics().getLongId();
        } else if (getCoreTrack().isTranslation()) {
            translationId = getCoreTrack().getLongId();
        } else {
            lyricsId = getCoreTrack().getLongId();
        }
        // The payload is the selected_text form carrying line positions.
        return MxmApplication.getReportService().sendReport(
                getHostActivity2(), menuType.getFeedbackType(),
                buildPayload(false), getCoreTrack().getTrackId(),
                lyricsId, translationId, menuType.getDescription(),
                menuType.getSourceText(), extras, createTurkey());

    }

}
