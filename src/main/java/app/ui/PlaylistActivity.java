package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.spotify.SpotifyTranslationsTrackBrowserFragment;

/**
 * The tracks of a translation playlist (extras "playlist" = "translations" and
 * "translation_playlist_param", which reach the fragment as its arguments).
 */
public class PlaylistActivity extends MxmActivity {

    @Override
    public boolean hasInterstitial() {
        return true;
    }

    @Override
    public Fragment onCreatePane() {
        return new SpotifyTranslationsTrackBrowserFragment();
    }
}
