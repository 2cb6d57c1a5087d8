/*
 * Offers a single report option for an instrumental track, that the song is not instrumental, and
 * records the event label for the choice.
 */
package com.landalor.android.ui.fragment.report;

import app.ui.R;
import app.ui.CrowdMenuHelper;

public class ReportInstrumentalMenuFragment extends ReportMenuFragment {

    @Override
    protected ReportFragment createFragment(int position) {
        ReportFragment f = null;
        String eventName = null;
        switch (position) {
        case 0:
            // Position 0 opens the list screen when the crowd menu can be shown for this host and
            // track, otherwise the send screen directly; other positions return null and set a
            // null event label.
            if (CrowdMenuHelper.canShowCrowdMenuFor(getReportActivity(),
                    getTrack())) {
                f = new ReportSongNotInstrumentalListFragment();
            } else {
                f = new ReportSongNotInstrumentalSendFragment();
            }
            eventName = "instrumental";
            break;
        }
        menuType.setEventLabel(eventName);
        return f;
    }

    @Override
    protected String getItemLabel(int position, ReportMenuFragment.MenuItemHolder holder) {
        String action = null;
        switch (position) {
        case 0:
            action = getActivity().getString(

                    R.string.song_not_instrumental);
            break;
        }
        return action;
    }

    @Override
    protected int getRowCount() {
        return 1;
    }

}
