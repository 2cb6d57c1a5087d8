/*
 * Shows an artist's top-tracks fragment, titling the toolbar with the artist's name when the
 * intent carries a parcelled artist object.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.ui.fragment.artist.ArtistDetailTopTracksFragment;

public class ArtistTopTracksActivity extends MxmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the optional artist extra the toolbar keeps its default title.
        MXMCoreArtist artist = getIntent().getParcelableExtra("MXMCoreArtist.PARAM_NAME_OBJECT");

        if(artist != null) {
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
