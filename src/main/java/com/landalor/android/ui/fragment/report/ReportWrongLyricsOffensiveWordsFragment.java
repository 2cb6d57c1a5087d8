/*
 * Line-selection screen for offensive words or spam, supplying its feedback type and top hint. The
 * rest of the flow comes from ReportWrongLyricsLinesFragment.
 */
package com.landalor.android.ui.fragment.report;

import app.ui.R;

public class ReportWrongLyricsOffensiveWordsFragment extends
        ReportWrongLyricsLinesFragment {

    @Override
    protected String getReportFeedbackType() {
        return "lyrics_report_offensive_words";
    }

    @Override
    protected int getTopHintResId() {
        return R.string.report_lyrics_offensive_words_top_hint;
    }

}
