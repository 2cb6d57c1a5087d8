package com.landalor.android.ui.fragment.report;

import app.ui.R;

/**
 * Wrong-language report. Only the feedback type and top hint differ from the shared translation line
 * flow.
 */
public class ReportWrongTranslationLanguageFragment extends ReportWrongTranslationLinesFragment {


    @Override protected String getReportFeedbackType() {
        return "translation_report_wrong_language";
    }

    @Override protected int getTopHintResId() {
        return R.string.report_wrong_translation_language_top_hint;
    }

}
