/*
 * Sends a wrong-metadata report through the wrong-lyrics send path. onCreate sets its own title,
 * description and tracking name on menuType. onPrepareSend hides the image once the views are
 * bound, and 0 is given as the send icon.
 */
package com.landalor.android.ui.fragment.report;

import android.os.Bundle;
import android.view.View;

import app.ui.R;
import app.ui.StringHelper;

public class ReportWrongMetadataSendFragment extends
        ReportWrongLyricsSendFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuType.setTitle(StringHelper.capitalize(getReportTitle()));
        menuType.setDescription(getString(R.string.report_lyrics_wrong_metadata_description));
        menuType.setTrackingName("track_report_wrong_metadata");

    }

    @Override
    protected void onPrepareSend() {
        // bindViews assigns imageView before it calls onPrepareSend, so imageView is set when this
        // runs.
        imageView.setVisibility(View.GONE);
    }

    @Override
    protected String getReportTitle() {
        return getResources().getString(R.string.report_lyrics_wrong_metadata);
    }

    @Override
    protected int getIconResource() {
        return 0;
    }
}
