/*
 * Fills in the hooks of the base artist detail fragment. It creates an ArtistDetailViewModel,
 * builds track rows that show a Spotify logo, and starts other screens through intents. These are
 * the album, artist albums, top tracks, songs, similar artist, crowd user profile and artist
 * leaderboard screens. Opening a track first tries Spotify playback over the view model's top
 * tracks, starting at that track. If playback is not started, it opens the track detail screen
 * instead. The overridden hideLoading, showLoading and showError start the top tracks, songs and
 * leaderboard screens.
 */
package com.landalor.android.ui.fragment.artist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.viewmodel.ArtistDetailViewModel;
import com.landalor.android.viewmodel.BaseArtistDetailViewModel;

import java.util.ArrayList;
import java.util.List;

import app.ui.R;
import app.ui.ArtistAlbumsActivity;
import app.ui.ArtistLeaderboardActivity;
import app.ui.ArtistLyricsActivity;
import app.ui.ArtistSongsActivity;
import app.ui.ArtistTopTracksActivity;
import app.ui.AlbumLyricsActivity;
import app.ui.MxmActivity;
import app.ui.ProfileGamificationActivity;
import app.ui.PushNotificationActivity;
import app.ui.SpotifyHelper;
import app.ui.SpotifyHelper3;
import app.ui.TrackResultHandler;
import app.ui.ViewModelLookup;
import app.ui.ViewUtils;

public class ArtistDetailLyricsFragment extends BaseArtistDetailLyricsFragment {
	
	/*
	 * View model
	 */
	@Override
	protected BaseArtistDetailViewModel createViewModel(){
		// The factory receives the application, artistMxmId and artist, so those fields must be
		// set before the view model is created.
		return ViewModelLookup.of(this, 
					new ArtistDetailViewModel.Factory(getActivity().getApplication(), artistMxmId, artist))
				.get(ArtistDetailViewModel.class);
	}
	
	@Override
	public TrackViewHolder createTrackHolder(final ViewGroup parent){
		return new TrackItemView(this,parent);
	}
	
	@Override
	protected void onArtistLoaded(final MXMCoreArtist artistModel) {
		MxmActivity activity = getHostActivityOf(MxmActivity.class);
		// Records the start of an artist view through the host activity's app index utilities.
		activity.getAppIndexUtils().viewArtistStart(getActivity(), artistModel);
	}
	
	@Override
	public void openAlbum(MXMAlbum album){
		final Intent intent = new Intent(getActivity(), AlbumLyricsActivity.class);
		// The album is passed both as an object and by its id.
		intent.putExtra("MXMAlbum.object", album);
		intent.putExtra("MXMAlbum.mxm_id", album.getAlbumId());

		getHostActivity().startActivity(intent);
	}
	
	/*
	 * Navigation
	 */
	
	@Override
	public void openArtistAlbums() {
		/* Albums */
		Intent albumsIntent = new Intent(getActivity(),
				ArtistAlbumsActivity.class);
		albumsIntent.putExtra("MXMCoreArtist.PARAM_NAME_MXMID", artistMxmId);
		albumsIntent.putExtra("MXMCoreArtist.PARAM_NAME_OBJECT",(Parcelable) artist);
		
		getActivity().startActivity(albumsIntent);
	}
	
	@Override
	protected void openTrack(MXMCoreTrack track){
		openTrack(track,true);
	}
	
	private void openTrack(MXMCoreTrack track, boolean enablePlus){
		// Playback is tried only when allowed and the track has a Spotify id. The top tracks are
		// copied into a new list; when the view model has no top tracks, a single-item list
		// holding just this track is used.
		if(enablePlus && track.hasSpotifyId()){
			List<MXMCoreTrack> tracks = (viewModel != null && viewModel.getTopTracks() != null && viewModel.getTopTracks().getValue() != null)
					? new ArrayList<MXMCoreTrack>(viewModel.getTopTracks().getValue().getList())
					: null;
			if(tracks == null){
				tracks = new ArrayList<MXMCoreTrack>();
				tracks.add(track);
			}
			// indexOf uses MXMCoreTrack equality, and a track not in the list gives -1, which is
			// passed to playTracks unchanged.
			int trackPos = tracks.indexOf(track);
			// A false return from playTracks falls back to the track detail screen.
			if(!SpotifyHelper.playTracks(getActivity(), tracks, trackPos)){
				openTrackDetail(track);
			}
		} else {
			openTrackDetail(track);
		}
			
	}

	private void openTrackDetail(MXMCoreTrack track){
		final Intent intent = new Intent(getActivity(), PushNotificationActivity.class);
		intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) track);
		// A non-positive artistMxmId is sent as -1; for example 0 becomes -1.
		intent.putExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", artistMxmId > 0L ? artistMxmId : -1L);
		intent.putExtra("ModelTrackMXMIdParam", track.getTrackId());
		
		getHostActivity().startActivity(intent);
	}
	
	/**
	 * Starts the artist top tracks screen with the artist id and object.
	 */
	@Override
	public void hideLoading() {
		
		/* Charts */
		Intent chartIntent = new Intent(getActivity(),
				ArtistTopTracksActivity.class);
		chartIntent.putExtra("MXMCoreArtist.PARAM_NAME_MXMID", artistMxmId);
		chartIntent.putExtra("MXMCoreArtist.PARAM_NAME_OBJECT",(Parcelable) artist);
		
		getActivity().startActivity(chartIntent);
		
	}
	
	@Override
	public void openArtist(MXMCoreArtist similarArtist){
		ArtistLyricsActivity.launchWithArtist(getActivity(), similarArtist);
	}
	
	/**
	 * Starts the artist songs screen. Its id comes from artist.getId() rather than artistMxmId, so
	 * artist must be non-null here.
	 */
	@Override
	public void showLoading() {
		/* Songs */
		Intent songsIntent = new Intent(getActivity(),
				ArtistSongsActivity.class);
		songsIntent.putExtra("MXMCoreArtist.PARAM_NAME_MXMID", artist.getId());
		songsIntent.putExtra("MXMCoreArtist.PARAM_NAME_OBJECT",(Parcelable) artist);

		getActivity().startActivity(songsIntent);
	}

	@Override
	public void openCrowdUser(MXMCrowdUser crowdUser){

		ProfileGamificationActivity.startProfile(getActivity(), crowdUser);
	}

	/**
	 * Starts the artist leaderboard screen with "artist_detail" as the source label.
	 */
	@Override
	public void showError() {
		ArtistLeaderboardActivity.start(getActivity(), artist, "artist_detail"); //$NON-NLS-1$
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		MXMCoreTrack selectedTrack = null;
		switch (item.getItemId()) {
		// Menu item 1 reads the track from the action view's tag and opens its detail screen
		// directly, with Spotify playback turned off.
		case 1: {
			selectedTrack = (MXMCoreTrack) item.getActionView().getTag();
			openTrack(selectedTrack,false);
		}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	static class TrackItemView extends BaseArtistDetailLyricsFragment.TrackViewHolder {

		private TrackItemView(BaseArtistDetailLyricsFragment fragment, ViewGroup parent) {
			super(fragment,parent);
			
			// Leaves 8dp between the Spotify logo and the album text.
			trackAlbum.setCompoundDrawablePadding((int)ViewUtils.dpToPx(8.0f, parent.getContext()));
		}
		
		@Override
		public void bind(MXMCoreTrack model){
			super.bind(model);
			
			final Context context = trackAlbum.getContext();
			// The logo needs both a Spotify id on the track and a connected Spotify account.
			// Otherwise the drawables are cleared, so a holder bound earlier to a Spotify track
			// does not keep its logo.
			boolean showSpotifyLogo = model.hasSpotifyId() && SpotifyHelper3.isSpotifyConnected(context);
						
			if(showSpotifyLogo){
				Drawable drawable = context.getResources().getDrawable(R.drawable.spotify_logo);
				int sizePx = (int)ViewUtils.dpToPx(12.0f, context);
				// setCompoundDrawables uses the drawable's own bounds, so a 12dp square is set
				// here before it is attached.
				drawable.setBounds(0, 0, sizePx, sizePx);
				
				trackAlbum.setCompoundDrawables(drawable, null, null, null);
			} else {
				trackAlbum.setCompoundDrawables(null, null, null, null);
			}
		}
		
	}
	
}
