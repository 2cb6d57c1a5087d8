/*
 * Customises the artist top tracks list for Spotify: rows show album art only when Spotify is
 * connected and the track has a Spotify id. Tapping a row can start Spotify playback from that
 * row, and otherwise opens the track's lyrics detail screen. Loaded tracks are passed to a helper
 * that marks the streaming ones.
 */
package com.landalor.android.ui.fragment.artist;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreTrack;

import java.util.ArrayList;

import app.ui.R;
import app.ui.PushNotificationActivity;
import app.ui.SpotifyHelper;
import app.ui.SpotifyHelper3;

public class ArtistDetailTopTracksFragment extends BaseArtistDetailTopTracksFragment{
	
	@Override
	protected void openLyricsAt(int rowPos, boolean isFixed, boolean trackingSpotify){
		// Because of short-circuiting, playTracks is called only when trackingSpotify is true. The
		// detail screen opens when tracking is off or playback is not started.
		if(!trackingSpotify || !SpotifyHelper.playTracks(getActivity(), tracksAdapter.getTracks(),rowPos)){
			final Intent intent = new Intent(getActivity(), PushNotificationActivity.class);
			final MXMCoreTrack track = tracksAdapter.getTrack(rowPos);		
			intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);
			// The track's own artist id is sent only when the fragment's artist argument is a
			// positive Long; otherwise -1 is sent.
			if(artistIdArg != null && (Long) artistIdArg > 0L){
				intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", track.getArtistId());
			} else {
				intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L);
			}
			intent.putExtra("ModelTrackMXMIdParam", track.getTrackId());
			getHostActivity().startActivity(intent);
		}
	}
	
	@Override
	protected void styleStreamingLogo(ImageView logo){
		if(logo != null){
			logo.setImageResource(R.drawable.spotify_logo);
		}
	}
	
	@Override
	protected void bindAlbumArt(ImageView itemTrackArt,MXMCoreTrack model){
		if(itemTrackArt != null){
			boolean showAlbumArt = SpotifyHelper3.isSpotifyConnected(getActivity()) && model.hasSpotifyId();
			itemTrackArt.setVisibility(showAlbumArt ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	protected void onTracksLoaded(ArrayList<MXMCoreTrack> result){
		SpotifyHelper3.markStreamingTracks(getActivity(), result);
	}
	
	
}
