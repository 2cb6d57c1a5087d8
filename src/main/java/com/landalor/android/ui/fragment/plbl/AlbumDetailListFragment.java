/*
 * Shows an album's tracks and links them to a streaming service. Opening a track first tries
 * streaming playback, and otherwise launches PushNotificationActivity with the track, artist and
 * track ids. Each page of tracks is scanned for a non-blank streaming id, and the result is
 * published as a FeatureFlag keyed by this class's simple name. AlbumDetailLyricsFragment
 * subscribes to that flag. The hasStreamingTrack field carries the result across pages.
 */
package com.landalor.android.ui.fragment.plbl;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreTrack;

import java.util.ArrayList;

import app.ui.R;
import app.ui.FeatureFlag;
import app.ui.PushNotificationActivity;
import app.ui.SpotifyHelper;
import app.ui.SpotifyHelper3;
import app.ui.StringHelper;

public class AlbumDetailListFragment extends BaseAlbumDetailListFragment {

    /**
     * Sticky: once any page has set it to true, it stays true for the fragment's lifetime, so
     * later pages can never publish false.
     */
    private boolean hasStreamingTrack = false;

    @Override
    protected void openTrack(final int index, boolean doScroll, boolean fastScroll) {
        // Short-circuit order matters. With fastScroll false (the context-menu open action)
        // streaming playback is skipped and the activity always opens. With true, the activity
        // opens only when playTracks returns false.
        if (!fastScroll || !SpotifyHelper.playTracks(getHostContext(), adapter.getItems(), index)) {
            Intent intent = new Intent(getHostContext(), PushNotificationActivity.class);
            MXMCoreTrack track = adapter.getItem(index);
            if (0 == 0) {
                intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);
            }
            // A positive queryValue means loadAlbumById accepted an album id, so the track's
            // artist id is sent; otherwise -1 is sent.
            if (queryValue != null && (long) queryValue > 0) {
                intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.getLocalArtistId());
            } else {
                intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L);
            }
            intent.putExtra("ModelTrackMXMIdParam", track.getTrackId());
            getHostActivity().startActivity(intent);
        }
    }

    @Override
    protected void setStreamingLogo(ImageView streamingLogo) {
        if (streamingLogo != null) {
            streamingLogo.setImageResource(R.drawable.spotify_logo);
        }
    }

    @Override
    protected void updateStreamingBadge(ImageView streamingLogo, MXMCoreTrack track) {
        if (streamingLogo != null) {
            streamingLogo.setVisibility(SpotifyHelper3.isSpotifyConnected(getHostContext()) && track.hasSpotifyId() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onTracksLoaded(ArrayList<MXMCoreTrack> tracks) {
        // Runs before the scan below, and before the base class appends this page to pendingItems.
        SpotifyHelper3.markStreamingTracks(getHostContext(), tracks);

        // the header bar is enabled when at least one track has a Spotify id
        if (SpotifyHelper3.isSpotifyConnected(getAppContext())) {
            // Seeded with earlier pages' result. For example, page one holding an id and page two
            // holding none still publishes true for page two.
            boolean enabled = hasStreamingTrack;
            // Stops at the first non-blank Spotify id; an empty page publishes false only when no
            // earlier page had one, which dims the header bar in AlbumDetailLyricsFragment.
            for (MXMCoreTrack t : tracks) {
                if (!StringHelper.isBlank(t.getSpotifyId())) {
                    hasStreamingTrack = true;
                    enabled = true;
                    break;
                }
            }
            // The key must equal the one AlbumDetailLyricsFragment subscribes with, or the header
            // bar never hears the flag.
            publishRxBus(AlbumDetailListFragment.class.getSimpleName(), new FeatureFlag(enabled));
        }
    }

    @Override
    public void playStreamingTracks() {
        super.playStreamingTracks();
        if (allItems != null) {
            // A shallow copy, so whatever filterStreamingTracks does to the list leaves allItems
            // intact.
            ArrayList<MXMCoreTrack> clone = (ArrayList<MXMCoreTrack>) (allItems.clone());
            SpotifyHelper3.filterStreamingTracks(getHostContext(), clone);
            ArrayList<String> spotifyTrackIds = new ArrayList<>();
            for (MXMCoreTrack t : clone) {
                spotifyTrackIds.add(t.getSpotifyId());
            }
            // Plays the collected ids starting from the first one (index 0).
            SpotifyHelper.playTrackIds(getHostContext(), spotifyTrackIds, 0, true);
        }
    }

}
