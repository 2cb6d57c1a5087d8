/*
 * Base for wrong-lyrics line-selection screens. It titles the screen with menuType's chosen
 * mistake, uses a bold font and always continues to ReportWrongLyricsSendFragment.
 */
package com.landalor.android.ui.fragment.report;

public abstract class ReportWrongLyricsLinesFragment extends ReportLyricsLinesFragment {

    @Override
    protected String getTitle() {
        return menuType.getMistake();
    }

    @Override
    protected boolean shouldUseBoldFont() {
        return true;
    }

    @Override
    protected ReportFragment createNextFragment() {
        return new ReportWrongLyricsSendFragment();
    }

}
