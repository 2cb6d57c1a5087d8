/*
 * Marks the report as a completely wrong translation and attaches the built lyrics lines, with
 * translations enabled, while reporting zero selected lines.
 */
package com.landalor.android.ui.fragment.report;

import android.os.Bundle;

public class ReportCompletelyWrongTranslationFragment extends ReportWrongTranslationSendFragment {

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        menuType.setFeedbackType("translation_report_completely_wrong_translation");
        menuType.setLines(buildLyricsLines());
    }

    @Override
    protected boolean useTranslations() {
        return true;
    }

    @Override
    protected int getSelectedLineCount() {

        return 0;
    }

}
