/*
 * Single-row mistakes list for wrong lyric timing. The row opens ReportWrongTimingSendFragment.
 * The correction action, offered only when the track is playing in the app, opens the sync screen
 * tagged as coming from the report tool.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import app.ui.R;
import app.ui.CrowdMenuHelper;
import app.ui.MxmActivity;
import app.ui.SpotifyHelper;
import app.ui.StringHelper;

public class ReportWrongTimingListFragment extends ReportMistakesListFragment {

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wrong_sync);
    }

    @Override
    protected int[] getHighlightColors() {
        return ActionStyle.SYNC.getColors();
    }

    @Override
    protected void onCorrectClicked() {
        // The host activity is cast to MxmActivity, so this screen must be hosted by one.
        CrowdMenuHelper.openSyncActivity((MxmActivity) getHostActivity(), getTrack(),
                SpotifyHelper.getService(),
                CrowdMenuHelper.SyncEntrySource.REPORT_TOOL);
    }

    @Override
    protected void handleItemClick(View view, int position) {
        ReportFragment nextFragment = null;
        // Only position 0 opens a screen. Any other position shows nothing.
        switch (position) {
            case 0:
                nextFragment = new ReportWrongTimingSendFragment();
                break;
        }
        if (nextFragment != null) showFragment(nextFragment);
    }

    @Override
    protected void populateItem(int position) {
        switch (position) {
            case 0: /* Wrong timing */
                showMistakeText(R.string.wrong_sync);
                setDescriptionText(R.string.wrong_timing_description);
                break;
        }
    }

    @Override
    protected void showMistakeText(int stringResId) {
        currentHolder.mistakeTv.setText(StringHelper

                .capitalize(getString(stringResId)));
    }

    @Override
    protected int getRowCount() {
        // Must stay in step with the single case in populateItem and handleItemClick.
        return 1;
    }

    @Override
    protected boolean hasCorrection() {
        // Correction is offered only in the app's player. The host must be attached, since it is not
        // null-checked.
        return getReportActivity().isPlayingInApp();
    }

}
