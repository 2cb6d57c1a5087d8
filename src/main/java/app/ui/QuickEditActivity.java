package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.crowd.QuickEditFragment;

/**
 * Hosts QuickEditFragment, opened from the sync screen (request 3) with the synced lyrics
 * ("resynced_lyrics_body"), the line to edit ("current_line") and the track duration
 * ("duration"); the fragment sets the edited lyrics as the result and finishes.
 */
public class QuickEditActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        return QuickEditFragment.newInstance(getIntent().getExtras());
    }

    @Override
    protected boolean hasStandardLyricsControllerLifecycle() {
        return false;
    }
}
