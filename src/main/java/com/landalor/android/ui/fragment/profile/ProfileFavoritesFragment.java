/*
 * Shows the signed-in user's favourite tracks in an endless, pull-to-refresh list with a per-row
 * popup menu. Each page load asks CrowdProfileService for the favourites. The tracks are added to
 * pendingItems only once a shared-preferences flag says favourites have been fetched. A broadcast
 * receiver, registered from onStart to onStop, starts another load when the cloud update broadcast
 * arrives. onMenuPrepared builds the row menu and records selectedPosition, which
 * onContextItemSelected later reads. Toggling a favourite updates a stored counter, the server and
 * the local track row, and the local update refreshes the adapter when it completes.
 */
package com.landalor.android.ui.fragment.profile;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreFavouriteTrack;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.ArtistLyricsActivity;
import app.ui.BaseResponse;
import app.ui.ConfigManager;
import app.ui.CrowdProfileHelper;
import app.ui.CrowdProfileService;
import app.ui.AppLogger;
import app.ui.FacebookLikeUtils;
import app.ui.FavouriteTrackHandler;
import app.ui.LongValues;
import app.ui.MusixmatchContract;
import app.ui.MxmApplication;
import app.ui.RoundedButtonDrawable;
import app.ui.SearchActivity;
import app.ui.ShareUtils;
import app.ui.SpotifyHelper;
import app.ui.SpotifyHelper3;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;

public class ProfileFavoritesFragment extends EndlessListFragment
		{
	/**
	 * Created and registered in onStart and unregistered in onStop, so both calls act on the same
	 * instance.
	 */
	private FavoritesUpdateReceiver favoritesReceiver;
	/**
	 * Row whose popup menu was last prepared. It stays -1 until a menu is built, and
	 * onContextItemSelected ignores selections while it is negative.
	 */
	private int selectedPosition = -1;

	public static String getTAG() {
		return getTAG(null);
	}

	/**
	 * A non-null suffix is appended to the class name, so the suffix "_a" gives
	 * "com.landalor.android.ui.fragment.profile.ProfileFavoritesFragment_a". A null suffix gives
	 * the class name alone.
	 */
	public static String getTAG(String extra) {
		if (extra != null) {
			return ProfileFavoritesFragment.class.getName() + extra;
		} else {
			return ProfileFavoritesFragment.class.getName();
		}
	}

	@Override
	protected void bindItem(ItemViewHolder viewHolder, Parcelable item, int position) {
		// The cast holds because loadSavedFavourites queues only MXMCoreFavouriteTrack items.
		bindFavoriteTrack(viewHolder, (MXMCoreFavouriteTrack) item, position);
	}

	@Override
	protected BaseResponse loadPage() {
		return loadSavedFavourites();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The empty-favourites layout acts as the general error view, which ensureGeneralErrorView
		// then decorates with the call-to-action button.
		return new MXMFragment.Builder()
				.withLayout(getLayoutId())
				.withGeneralErrorRes(R.layout.fragment_profile_empty_layout)
				.withConnectionError()
		        .withLoaderVisible(true)
				.build(getActivity(), container);
	}

	@Override
	public void ensureContentView() {
		super.ensureContentView();
		// The list is reset only while it holds no loaded items.
		if (!hasLoadedItems()) {
			resetList();
		}
		// Enables swipe refresh, stamps queryValue, then asks the scroll listener for the first
		// page, which reaches loadPage.
		swipeEnabled = true;
		queryValue = System.currentTimeMillis();
		scrollListener.loadMore();
	}

	@Override
	public void ensureGeneralErrorView() {
		super.ensureGeneralErrorView();
		if (null == generalErrorView) {
			return;
		}
		// The error layout may lack the button, so everything below is skipped when it is absent.
		TextView textView = (TextView) generalErrorView
				.findViewById(R.id.fragment_profile_error_button);
		
		if(textView == null) {
			return;
		}
		
		textView.setText(getString(R.string.empty_favorite_cta).toUpperCase(
				Locale.getDefault()));
		// The spacing is applied to the already upper-cased text, so these two setText calls must
		// stay in this order.
		textView.setText(ViewUtils.applyLetterSpacing(textView.getText(), 1.0f));
		textView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
		
		int color = 0;
		// The theme-aware getColor overload exists only from API 23 (M); older devices use the
		// single-argument form.
		if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.M)) {
			color = getResources().getColor(R.color.mxm_detail, getActivity().getTheme());
		} else {
			color = getResources().getColor(R.color.mxm_detail);
		}
		
		// The normal and pressed colours are the same, so pressing does not change the button
		// background.
		textView.setBackgroundDrawable(new RoundedButtonDrawable.Builder(getActivity())
				.setNormalColor(color)
				.setPressedColor(color)
				.build());
		textView.setTextColor(Color.WHITE);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click can arrive after the fragment has detached, and then no activity is
				// available to start SearchActivity.
				if (getActivity() == null) {
					return;
				}
				Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
				getHostActivity().startActivity(searchIntent);
			}
		});
		// The button is shown on large screens or in portrait, and hidden only on smaller screens
		// in landscape.
		if (ViewUtils.isLargeScreen(getActivity()) || !ViewUtils.isLandscape(getActivity())) {
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver reloads the list whenever this action is broadcast.
		final IntentFilter intentFilter = new IntentFilter(
				"CrowdProfileHelper.CLOUD_GET_UPDATED_COMPLETED");
		if (getActivity() != null) {
			favoritesReceiver = new FavoritesUpdateReceiver();
			getActivity().registerReceiver(favoritesReceiver, intentFilter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() != null) {
			getActivity().unregisterReceiver(favoritesReceiver);
		}
	}

	/**
	 * Produces the page result handed back to the base list. Before the fetched flag is set, no
	 * items are queued and suppressEmptyState is set to true instead of false.
	 */
	protected FavouriteTrackHandler loadSavedFavourites() {
		FavouriteTrackHandler favHandler = CrowdProfileService.loadFavourites(getActivity());
		if (CrowdProfileHelper.isFetched(getActivity(), "CrowdProfileHelper.CROWD_PROFILE_HELPER_SHARED_PREFS.CROWD_PROFILE_HELPER_FAVORITES_FETCHED")) {
			final ArrayList<MXMCoreFavouriteTrack> favourites = favHandler.getList();
			// Runs before pendingItems.addAll, so the list receives the tracks after
			// SpotifyHelper3 has processed them.
			SpotifyHelper3.markFavouriteTracks(getContext(), favourites);
			pendingItems.addAll(favourites);
			suppressEmptyState = false;
		} else {
			suppressEmptyState = true;
		}
		// Each load restamps queryValue with the current time.
		queryValue = System.currentTimeMillis();
		return favHandler;
	}

	@Override protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
		// View lookups happen once per holder. The Spotify logo image is also set only here, so
		// bindFavoriteTrack changes just its visibility.
		View row = inflater.inflate(R.layout.track_list_item_favourites, parent, false);
		FavoriteViewHolder viewHolder = new FavoriteViewHolder(row);
		viewHolder.titleText = (TextView) viewHolder.contentView
				.findViewById(R.id.line1);
		viewHolder.subtitleText = (TextView) viewHolder.contentView
				.findViewById(R.id.line2);
		viewHolder.detailText = (TextView) viewHolder.contentView
				.findViewById(R.id.line3);
		viewHolder.iconImage = (ImageView) viewHolder.contentView.findViewById(R.id.icon);
		viewHolder.contentMenuImage = (ImageView) viewHolder.contentView
				.findViewById(R.id.content_menu_img);
		viewHolder.streamingLogo = (ImageView) viewHolder.contentView.findViewById(R.id.streaming_logo);
		viewHolder.streamingLogo.setImageResource(R.drawable.spotify_logo);
		return viewHolder;
	}

	protected void bindFavoriteTrack(ItemViewHolder itemViewHolder, MXMCoreFavouriteTrack favoriteTrack, final int position) {
		FavoriteViewHolder viewHolder = (FavoriteViewHolder) itemViewHolder;
		viewHolder.titleText.setText(favoriteTrack.getTrack().getTrackName());
		viewHolder.subtitleText.setText(favoriteTrack.getTrack().getArtistName());
		viewHolder.detailText.setText(favoriteTrack.getTrack().getAlbumName());
		// The logo shows only when Spotify is connected and the track has a Spotify id. Otherwise
		// it is set to GONE explicitly, because holders are reused for other rows.
		if (favoriteTrack != null && favoriteTrack.getTrack()!= null && SpotifyHelper3.isSpotifyConnected(getActivity())) {
			viewHolder.streamingLogo.setVisibility(favoriteTrack.getTrack().hasSpotifyId() ? View.VISIBLE : View.GONE);
		} else {
			viewHolder.streamingLogo.setVisibility(View.GONE);
		}
		// Render Album art
		Picasso.with(getActivity())
				.load(favoriteTrack.getTrack().getCoverArt(getActivity(), 1))
				.fit()
				.centerCrop()
				.error(R.drawable.placeholder_album_thumb)
				.into(viewHolder.iconImage);

		// The listener captures the position at bind time. Any exception while showing the popup
		// is logged rather than propagated.
		viewHolder.contentMenuImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					showPopupMenuAt(v, position);
				} catch (final Exception e) {
					AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
				}
			}
		});
	}
	
	@Override
	protected String getGeneralErrorMessage() {
		return getResources().getString(R.string.empty_favorite_title);
	}
	
	@Override
	protected String getGeneralErrorSubMessage() {
		// A random entry from the array is picked on each call, so the sub-message can differ
		// between displays.
		return ConfigManager.getRandomStringItem(getActivity(), R.array.empty_favorite);
	}

	@Override
	protected int getGeneralErrorIconRes() {
		return R.drawable.fragment_profile_no_favorites_placeholder;
	}

	/**
	 * Restamps queryValue and asks CrowdProfileHelper for the favourites from the server. No rows
	 * are added here directly.
	 */
	@Override protected void onPullToRefresh() {
		super.onPullToRefresh();
		queryValue = System.currentTimeMillis();
		CrowdProfileHelper.getFavourites(getActivity());
	}

	@Override
	protected void onItemClicked(int position) {
		// Negative positions are ignored. Otherwise the whole adapter list is passed along with
		// the tapped index.
		if (position < 0) {
			return;
		}
		try {
			List favoriteTracks = (List) adapter.getItems();
			ShareUtils.openFavouriteTrack(getActivity(), position, favoriteTracks);
		} catch (final Exception e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
	}

	/**
	 * Caches the row views looked up in createItemViewHolder.
	 */
	class FavoriteViewHolder extends ItemViewHolder {
		TextView titleText;
		TextView subtitleText;
		TextView detailText;
		ImageView iconImage;
		ImageView contentMenuImage;
		ImageView streamingLogo;

		public FavoriteViewHolder(View itemView) {
			super(itemView);
		}
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.profile_gamification_favorites);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears every inherited menu item, so this screen shows no options menu entries.
		menu.clear();
	}

	/**
	 * Opens the artist profile.
	 */
	private void openArtist(final long artistId) {
		// Negative ids are ignored. The go-to-artist item is only offered when the artist id is
		// positive.
		if (artistId < 0L) {
			return;
		}
		ArtistLyricsActivity.launchWithId(getActivity(), artistId);
	}

	/**
	 * Flips the starred state. An unstarred track gets flag 1 and the current time, and a starred
	 * one gets 0 and 0. The stored favourites count moves by +1 or -1 even when the fragment is
	 * detached, but the analytics and server calls run only while an activity is attached.
	 */
	private void toggleFavorite(MXMCoreFavouriteTrack track) {
		final ContentValues values = new ContentValues();
		int isFavorite = !track.getTrack().isStarred() ? 1 : 0;
		final long currentTime = track.getTrack().isStarred() ? 0 : System
				.currentTimeMillis();
		// preference 9 holds the number of favorited tracks
		int newNoOfFavorites = (Integer) MxmApplication.getPreferenceStore()
				.getSetting(9);
		if (!track.getTrack().isStarred()) {
			if (getActivity() != null) {
				AnalyticsHelper.logEvent("view.lyrics.favorite.add");
				FacebookLikeUtils.logFavoriteHitLyricsAction(getActivity(), 500);
				CrowdProfileHelper.addFavourite(getActivity(), track.getTrack()
						.getTrackId());
			}
			++newNoOfFavorites;
		} else {
			if (getActivity() != null) {
				AnalyticsHelper.logEvent("view.lyrics.favorite.remove");
				CrowdProfileHelper.removeFavourite(getActivity(), track
						.getTrack().getTrackId());
			}
			--newNoOfFavorites;
		}
		
		// The new count is written and saved before the local database update starts.
		MxmApplication.getPreferenceStore().setValue(
				9, newNoOfFavorites,
				true);
		MxmApplication.getPreferenceStore().save();
		values.put("track_starred",
				isFavorite);
		values.put("track_starred_timestamp",
				currentTime);
		// Update Track Starred Status
		final FavoriteUpdateHandler handler = new FavoriteUpdateHandler(
				getActivity().getContentResolver(), track,
				adapter);

		handler.startUpdate(
				1,
				null, MusixmatchContract.TracksTable.buildTrackUri(null,
						String.valueOf(track.getTrack().getTrackId())),
				values, null, null);
		// The in-memory track changes immediately, so the next menu shows the new add/remove label
		// before the asynchronous update finishes.
		track.getTrack().setStarred(isFavorite, currentTime);
	}

	@Override
	public void onMenuPrepared(View triggerView, Menu menu, int position) {
		try {
			// Positions past the end of the adapter are ignored, which guards against stale rows.
			if(position >= adapter.getItemCount()) {
				return;
			}
			// Recorded for onContextItemSelected, which receives only the MenuItem.
			selectedPosition = position;
			final MXMCoreTrack track = ((MXMCoreFavouriteTrack) adapter.getItem(position)).getTrack();
			// Tracks with a positive local id get item ids 0 (play), 2 (play next) and 3 (add to
			// queue). Other tracks get id 0 as open lyrics. Id 4 needs a positive artist id, and
			// id 1 is always added with a label that follows the starred state.
			if (LongValues.isPositive(track.getLocalTrackId())) {
				menu.add(0, 0, 0,
						R.string.play_selection);
				menu.add(0, 2, 0, R.string.play_next);
				menu.add(0, 3, 0, R.string.add_to_queue);
			} else {
				menu.add(0, 0, 0,
						R.string.context_menu_lyric_open);
			}
			if (track.getArtistId() > 0) {
				menu.add(
						0,
						4,
						0,
						R.string.context_menu_artist_go_to);
			}
			menu.add(
					0,
					1,
					0,
					track.isStarred() ? R.string.context_menu_lyric_remove_favorite
							: R.string.context_menu_lyric_add_favorite);

		} catch (final Exception e) {
			// A failure part-way is logged, and the menu keeps whatever items were already added.
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item == null || selectedPosition < 0) {
			return false;
		}
		// The switch maps item ids back to the ones added in onMenuPrepared.
		final MXMCoreFavouriteTrack favouriteTrack = (MXMCoreFavouriteTrack) adapter.getItem(selectedPosition);
		final MXMCoreTrack track = favouriteTrack.getTrack();
		try {
			switch (item.getItemId()) {
			case 4:
				openArtist(track.getArtistId());
				return true;
			// Id 0 opens the track whether it was labelled play or open lyrics.
			case 0:
				if (selectedPosition >= 0) {
					final MXMCoreFavouriteTrack currentTrack = (MXMCoreFavouriteTrack) adapter.getItem(selectedPosition);
					if (currentTrack != null) {
						ShareUtils.openTrack(getActivity(), currentTrack.getTrack());
					}
				}
				return true;
			case 1:
				toggleFavorite(favouriteTrack);
				return true;
			case 2:
				// Passes the local track id as a one-element array.
				SpotifyHelper.playTracks(getActivity(), new long[] { track.getLocalTrackId() }, 2);
				return true;
			case 3:
				SpotifyHelper.addToQueue(getActivity(), new long[] { track.getLocalTrackId() });
				return true;
			default:
				return false;
			}
		} catch (final Exception e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
		return false;
	}

	/**
	 * A static class, so it holds no fragment reference, only the adapter it refreshes.
	 */
	static class FavoriteUpdateHandler extends AsyncQueryHandler {
		private final MXMCoreFavouriteTrack track;
		private final EndlessListFragment<MXMCoreFavouriteTrack>.EndlessAdapter adapter;

		public FavoriteUpdateHandler(ContentResolver cr,
				MXMCoreFavouriteTrack track,
				EndlessListFragment<MXMCoreFavouriteTrack>.EndlessAdapter adapter) {
			super(cr);
			this.track = track;
			this.adapter = adapter;
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			super.onUpdateComplete(token, cookie, result);
			if (adapter != null) {
				// The whole data set is marked changed so the starred state is redrawn.
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			super.onDeleteComplete(token, cookie, result);
		}
	}
	
	/**
	 * An inner class, so it can restamp the fragment's queryValue and trigger a reload through the
	 * shared scroll listener.
	 */
	class FavoritesUpdateReceiver extends BroadcastReceiver {

		private FavoritesUpdateReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			queryValue = System.currentTimeMillis();
			if(scrollListener != null) {
				scrollListener.loadMore();
			}
		}
	}
}
