/*
 * Single-row mistakes list for a song marked instrumental that should have lyrics. Tapping the row
 * opens ReportSongNotInstrumentalSendFragment. The correction action is offered when
 * CrowdMenuHelper allows the crowd menu for this host and track, and it starts the add-lyrics flow
 * tagged as coming from the report tool.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import app.ui.R;
import app.ui.CrowdLyricsActivity;
import app.ui.CrowdMenuHelper;
import app.ui.StringHelper;

public class ReportSongNotInstrumentalListFragment extends ReportMistakesListFragment {

    @Override
    protected int[] getHighlightColors() {
        return ActionStyle.EDIT.getColors();
    }

    @Override
    protected void onCorrectClicked() {
        try {
            // The track entry is null when there is no host activity or no lyrics data. Any
            // exception from starting the add-lyrics flow is printed and otherwise dropped.
            TrackEntry trackEntry = getReportActivity() == null
                    || getReportActivity().getLyricsData() == null ? null
                    : getReportActivity().getLyricsData().getTrackEntry();
            CrowdMenuHelper.startAddLyrics(getReportActivity(),
                    getTrack(), trackEntry,
                    CrowdLyricsActivity.LyricsEventType.REPORT_TOOL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handleItemClick(View view, int position) {
        ReportFragment nextFragment = null;
        // Only position 0 maps to a screen. Other positions leave nextFragment null and nothing is
        // shown.
        switch (position) {
            case 0:
                nextFragment = new ReportSongNotInstrumentalSendFragment();
                break;
        }
        if (nextFragment != null) showFragment(nextFragment);
    }

    @Override
    protected void populateItem(int position) {
        switch (position) {
            case 0: /* Song not instrumental */
                showMistakeText(R.string.song_not_instrumental);
                setDescriptionText(R.string.this_song_should_have_lyrics_description);
                break;
        }
    }

    /**
     * Capitalizes the label before setting it on currentHolder, the row that is currently being
     * populated.
     */
    @Override
    protected void showMistakeText(int stringResId) {
        currentHolder.mistakeTv.setText(StringHelper

                .capitalize(getString(stringResId)));
    }

    @Override
    protected boolean hasCorrection() {
        return CrowdMenuHelper.canShowCrowdMenuFor(getReportActivity(),
                getTrack());
    }

    /**
     * Must stay in step with the cases in populateItem and handleItemClick.
     */
    @Override
    protected int getRowCount() {
        return 1;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.song_not_instrumental);
    }
}
