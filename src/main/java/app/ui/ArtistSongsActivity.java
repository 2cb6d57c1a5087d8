/*
 * Shows one artist's songs with a light status bar; the pane is the ArtistDetailTopTracksFragment
 * that onCreatePane returns.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.ui.fragment.artist.ArtistDetailTopTracksFragment;

/**
 * The songs of one artist, opened from the artist page with the extras
 * "MXMCoreArtist.PARAM_NAME_MXMID" and "MXMCoreArtist.PARAM_NAME_OBJECT".
 */
public class ArtistSongsActivity extends MxmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MXMCoreArtist artist = getIntent().getParcelableExtra("MXMCoreArtist.PARAM_NAME_OBJECT");

        // The title is set only when the intent carries the artist object; without it the toolbar
        // title is left untouched.
        if (artist != null) {
            ToolbarUtils.setTitle(this, artist.getName());
        }
    }

    @Override
    public Fragment onCreatePane() {
        return new ArtistDetailTopTracksFragment();
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }
}
