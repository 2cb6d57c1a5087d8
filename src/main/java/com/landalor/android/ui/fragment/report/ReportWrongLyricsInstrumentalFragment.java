/*
 * Sends a wrong-lyrics report for an instrumental song, changing only the tracking name on
 * menuType.
 */
package com.landalor.android.ui.fragment.report;

import android.os.Bundle;

public class ReportWrongLyricsInstrumentalFragment extends
        ReportWrongLyricsSendFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuType.setTrackingName("lyrics_report_instrumental");
    }

}
