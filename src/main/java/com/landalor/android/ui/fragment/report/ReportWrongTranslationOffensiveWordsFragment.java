package com.landalor.android.ui.fragment.report;

import app.ui.R;

/**
 * Offensive-words report. Only the feedback type and top hint differ from the shared translation
 * line flow.
 */
public class ReportWrongTranslationOffensiveWordsFragment extends ReportWrongTranslationLinesFragment {


    @Override protected String getReportFeedbackType() {
        return "translation_report_offensive_word";
    }

    @Override protected int getTopHintResId() {
        return R.string.report_translation_offensive_words_top_hint;
    }

}
