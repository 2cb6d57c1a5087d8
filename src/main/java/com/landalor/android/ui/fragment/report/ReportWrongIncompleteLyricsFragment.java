/*
 * Line-selection screen for reporting incomplete lyrics, supplying its feedback type and top hint.
 * The rest of the flow comes from ReportWrongLyricsLinesFragment.
 */
package com.landalor.android.ui.fragment.report;

import app.ui.R;

public class ReportWrongIncompleteLyricsFragment extends ReportWrongLyricsLinesFragment {

    @Override
    protected String getReportFeedbackType() {
        return "lyrics_report_incomplete_lyrics";
    }

    @Override
    protected int getTopHintResId() {
        return R.string.report_incomplete_lyrics_top_hint;
    }

}
