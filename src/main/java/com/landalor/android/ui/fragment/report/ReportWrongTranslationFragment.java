/*
 * Shows a four-row menu of ways a translation can be wrong. populateItem fills each row's label
 * and description, and handleItemClick opens the line-report fragment for the tapped row. Both
 * switch on the same index, and getRowCount caps it. The correction action opens the translation
 * editor, and it is offered only when CrowdMenuHelper allows review for the current track.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import app.ui.R;
import app.ui.CrowdMenuHelper;

public class ReportWrongTranslationFragment extends ReportMistakesListFragment {


    /**
     * Positions outside 0–3 set no text. The case order must stay aligned with handleItemClick, so
     * that each label leads to its matching report screen.
     */
    @Override protected void populateItem(int position) {
        switch (position) {
            case 0: // offensive words or spam
                showMistakeText(R.string.offensive_words_or_spam);
                setDescriptionText(R.string.translation_offensive_words_description);
                break;
            case 1: // wrong language
                showMistakeText(R.string.wrong_language);
                setDescriptionText(R.string.translation_wrong_language_description);
                break;
            case 2: // contains mistakes
                showMistakeText(R.string.contains_mistakes);
                setDescriptionText(R.string.translations_contains_mistakes_description);
                break;
            case 3: // completely wrong translation
                showMistakeText(R.string.completely_wrong_translation);
                setDescriptionText(R.string.completely_wrong_translation_description);
                break;
        }
    }



    /**
     * This returns false when CrowdMenuHelper denies the review menu for this activity and track,
     * which hides the option to edit the translation directly.
     */
    @Override protected boolean hasCorrection() {
        return CrowdMenuHelper.canShowReviewMenuFor(getReportActivity(), getTrack());
    }

    @Override protected int[] getHighlightColors() {
        return ReportFragment.ActionStyle.TRANSLATION.getColors();
    }

    @Override protected String getTitle() {
        return getContext().getString(R.string.wrong_translation);
    }

    @Override protected void onCorrectClicked() {
        CrowdMenuHelper.openTranslationEditor(getReportActivity(), getTrack(), CrowdMenuHelper.TranslationEntrySource.REPORT_TOOL, CrowdMenuHelper.ViewPlacement.FLOATING);

    }

    /**
     * Index 0 opens offensive words, 1 wrong language, 2 contains mistakes and 3 completely wrong
     * translation. Any other index leaves the fragment null, so the tap does nothing.
     */
    @Override protected void handleItemClick(View view, int index) {
        ReportFragment fragment = null;

        switch (index) {
            case 0:
                fragment = new ReportWrongTranslationOffensiveWordsFragment();
                break;
            case 1:
                fragment = new ReportWrongTranslationLanguageFragment();
                break;
            case 2:
                fragment = new ReportWrongTranslationContainsMistakesFragment();
                break;
            case 3:
                fragment = new ReportCompletelyWrongTranslationFragment();
                break;
        }
        if (fragment != null) showFragment(fragment);
    }

    /**
     * This count must equal the number of cases in both switches. Raising it without adding cases
     * produces blank rows that ignore taps.
     */
    @Override protected int getRowCount() {
        return 4;
    }
}
