/*
 * Sends a wrong-lyrics report for a song that should have lyrics. After the parent's onCreate has
 * set the send title and icon, it replaces the title, description and tracking name on menuType.
 */
package com.landalor.android.ui.fragment.report;

import android.os.Bundle;

import app.ui.R;

public class ReportSongNotInstrumentalSendFragment extends
        ReportWrongLyricsSendFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuType.setTitle(getString(R.string.this_song_should_have_lyrics));
        menuType.setDescription(getString(R.string.this_song_should_have_lyrics_description));
        menuType.setTrackingName("lyrics_report_not_instrumental");

    }

    @Override
    protected String getReportTitle() {
        return getString(R.string.song_not_instrumental);
    }
}
