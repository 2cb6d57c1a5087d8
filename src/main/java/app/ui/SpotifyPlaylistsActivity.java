package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.spotify.SpotifyPlaylistsFragment;

/** The list of the connected Spotify account's playlists (SpotifyPlaylistsFragment). */
public class SpotifyPlaylistsActivity extends MxmActivity {

    @Override
    public boolean hasInterstitial() {
        return true;
    }

    @Override
    public Fragment onCreatePane() {
        return new SpotifyPlaylistsFragment();
    }
}
