/*
 * Line-selection screen for lyrics that contain mistakes, supplying its feedback type and top
 * hint. The rest of the flow comes from ReportWrongLyricsLinesFragment.
 */
package com.landalor.android.ui.fragment.report;

import app.ui.R;

public class ReportWrongLyricsContainMistakesFragment extends
        ReportWrongLyricsLinesFragment {

    @Override
    protected int getTopHintResId() {
        return R.string.report_lyrics_contain_mistakes_top_hint;
    }

    @Override
    protected String getReportFeedbackType() {
        return "lyrics_report_contain_mistakes";
    }

}
