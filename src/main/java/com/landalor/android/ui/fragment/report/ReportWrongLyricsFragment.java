/*
 * Lists five kinds of wrong-lyrics mistake and routes each row to its next screen. populateItem
 * and handleItemClick switch on the same positions 0 to 4, and getRowCount returns 5, so all three
 * must change together. Rows 0 to 2 open line-selection screens, row 3 opens
 * ReportCompletelyWrongLyricsFragment, and row 4 goes straight to the instrumental send screen.
 * The correction action is offered when the crowd menu is allowed for this host and track, and it
 * opens the lyrics editor tagged as coming from the report tool.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import app.ui.R;
import app.ui.CrowdLyricsActivity;
import app.ui.CrowdMenuHelper;

public class ReportWrongLyricsFragment extends ReportMistakesListFragment {

    @Override
    protected int[] getHighlightColors() {
        return ActionStyle.EDIT.getColors();
    }

    @Override
    protected void onCorrectClicked() {
        // getReportActivity() is dereferenced for isPlayingInApp, so the host must be attached here.
        CrowdMenuHelper.editLyrics(getReportActivity(), getTrack(),
                CrowdLyricsActivity.LyricsEventType.REPORT_TOOL, getReportActivity()
                        .isPlayingInApp());
    }

    @Override
    protected void handleItemClick(View view, int position) {
        ReportFragment nextFragment = null;
        // Positions outside 0 to 4 leave nextFragment null, so no screen is shown.
        switch (position) {
            case 0:
                nextFragment = new ReportWrongLyricsOffensiveWordsFragment();
                break;
            case 1:
                nextFragment = new ReportWrongIncompleteLyricsFragment();
                break;
            case 2:
                nextFragment = new ReportWrongLyricsContainMistakesFragment();
                break;
            case 3:
                nextFragment = new ReportCompletelyWrongLyricsFragment();
                break;
            case 4:
                nextFragment = new ReportWrongLyricsInstrumentalFragment();
                break;
        }
        if (nextFragment != null) showFragment(nextFragment);
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.report_dialog_wrong_lyrics);
    }

    @Override
    protected int getRowCount() {
        // Must match the five cases in populateItem and handleItemClick.
        return 5;
    }

    @Override
    protected void populateItem(int position) {
        switch (position) {
            case 0: /* Offensive words */
                showMistakeText(R.string.offensive_words_or_spam);
                setDescriptionText(R.string.lyrics_offensive_words_description);
                break;
            case 1: /* Incomplete lyrics */
                showMistakeText(R.string.incomplete_lyrics);
                setDescriptionText(R.string.incomplete_lyrics_description);
                break;
            case 2: /* Lyrics contains mistakes */
                showMistakeText(R.string.contains_any_mistakes);
                setDescriptionText(R.string.lyrics_contains_mistakes_description);
                break;
            case 3: /* Completely wrong lyrics */
                showMistakeText(R.string.completely_wrong_lyrics);
                setDescriptionText(R.string.completely_wrong_lyrics_description);
                break;
            case 4: /* Instrumental */
                showMistakeText(R.string.instrumental_song);
                setDescriptionText(R.string.the_song_is_instrumental_and_has_no_lyrics);
                break;
        }
    }

    @Override
    protected boolean hasCorrection() {
        // The correction is offered only when CrowdMenuHelper allows the crowd menu for this host
        // and track.
        return CrowdMenuHelper.canShowCrowdMenuFor(getReportActivity(),
                getTrack());
    }

}
