package com.landalor.android.ui.fragment.report;

import android.os.Bundle;

public class ReportCompletelyWrongLyricsFragment extends ReportWrongLyricsSendFragment {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // menuType is assigned in super.onCreate, so setFeedbackType must come after that call.
        menuType.setFeedbackType("lyrics_report_completely_wrong");
    }

}
