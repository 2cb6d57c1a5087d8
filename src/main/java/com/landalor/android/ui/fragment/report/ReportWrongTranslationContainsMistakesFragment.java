/*
 * Line-selection screen for a translation that contains mistakes, supplying its feedback type and
 * top hint. The rest of the flow comes from ReportWrongTranslationLinesFragment.
 */
package com.landalor.android.ui.fragment.report;

import app.ui.R;

public class ReportWrongTranslationContainsMistakesFragment extends
        ReportWrongTranslationLinesFragment {

    @Override
    protected String getReportFeedbackType() {
        return "translation_report_contain_mistakes";
    }

    @Override
    protected int getTopHintResId() {
        return R.string.report_translation_contain_mistakes_top_hint;
    }
}
