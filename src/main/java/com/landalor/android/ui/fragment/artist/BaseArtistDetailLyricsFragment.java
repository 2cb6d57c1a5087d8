/*
 * Shows an artist detail screen as a vertical list of sections fed by a view model. The artist
 * object and id are read in onCreate, preferring saved state, then fragment arguments, then the
 * host activity's intent. The view model is built from them in onActivityCreated. Five observers
 * each add or remove one numbered binder in a shared BinderMapAdapter: 0 header, 1 recent album, 2
 * top songs, 3 albums, 4 contributors, 5 related artists, 6 fallback title. Scrolling updates the
 * host toolbar's title and shadow, and track rows open a popup whose selected item is resolved
 * through a view tag in onContextItemSelected.
 */
package com.landalor.android.ui.fragment.artist;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.viewmodel.BaseArtistDetailViewModel;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import app.ui.AlbumResponse;
import app.ui.AlbumSection;
import app.ui.AnalyticsHelper2;
import app.ui.R;
import app.ui.ArtistAlbumsAdapter;
import app.ui.ArtistContributorsAdapter;
import app.ui.ArtistHeaderAdapter;
import app.ui.ArtistResponse;
import app.ui.ArtistTopSongsAdapter;
import app.ui.BinderMapAdapter;
import app.ui.ConfigManager;
import app.ui.CrowdUserHandler;
import app.ui.NetworkUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import app.ui.RelatedArtistsSection;
import android.arch.lifecycle.Observer;
import app.ui.ToolbarUtils;
import app.ui.TitleAdapter;
import app.ui.TrackResultHandler;
import app.ui.ViewModelLookup;

public abstract class BaseArtistDetailLyricsFragment extends MXMFragment {

	/**
	 * Null until onActivityCreated, so the refresh listener and retryLoad depend on that call
	 * having run first.
	 */
	protected BaseArtistDetailViewModel viewModel;

	private RecyclerView recyclerView;

	private SwipeRefreshLayout refreshLayout;

	protected MXMCoreArtist artist;

	/**
	 * Stays at -1 when no source supplies an id; it is replaced by the loaded artist's id once the
	 * artist arrives.
	 */
	protected long artistMxmId;

	/**
	 * Binders are keyed by the slot numbers the callbacks use, so a repeated result for a slot
	 * goes through the same key.
	 */
	private BinderMapAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Saved state wins over arguments, and arguments win over the intent, so a recreated
		// fragment keeps the artist it last loaded rather than the one it was opened with.
		if (savedInstanceState != null) {
			this.artist = savedInstanceState.getParcelable("MXMCoreArtist.PARAM_NAME_OBJECT");
			this.artistMxmId = savedInstanceState.getLong("MXMCoreArtist.PARAM_NAME_MXMID", -1);
		} else if (getArguments() != null) {
			this.artist = getArguments().getParcelable("MXMCoreArtist.PARAM_NAME_OBJECT");
			this.artistMxmId = getArguments().getLong("MXMCoreArtist.PARAM_NAME_MXMID", -1);

			// A negative id means the first key was absent, so the id key written for tracks is
			// tried next.
			if (this.artistMxmId < 0) {
				artistMxmId = getArguments().getLong("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1);
			}
		} else if (getActivity() != null && getActivity().getIntent() != null) {
			this.artist = getActivity().getIntent().getParcelableExtra("MXMCoreArtist.PARAM_NAME_OBJECT");
			this.artistMxmId = getActivity().getIntent().getLongExtra("MXMCoreArtist.PARAM_NAME_MXMID", -1);

			if (this.artistMxmId < 0) {
				artistMxmId = getActivity().getIntent().getLongExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1);
			}
		}

		// Runs on every onCreate, including recreation from saved state.
		AnalyticsHelper2.logMxmEvent(getActivity(), "i:artist.showed");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout, loader and both error views are assembled by the base class builder; the
		// content view it produces is used by ensureContentView.
		return new Builder().withLayout(R.layout.fragment_artist_lyrics_detail).withLoaderVisible(true).withGeneralError().withConnectionError().build(getActivity(), container);
	}

	@SuppressWarnings("ResourceType")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void ensureContentView() {
		super.ensureContentView();

		adapter = new BinderMapAdapter();
		// The layout's root view must be a SwipeRefreshLayout, or this cast throws.
		refreshLayout = (SwipeRefreshLayout) getContentView();
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe asks the view model to reload; the spinner is stopped by ResultCallback
				// once no load is pending.
				viewModel.refresh();
			}
		});

		recyclerView = (RecyclerView) getContentView().findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);

		// The listener holds the fragment weakly, so the list does not keep the fragment alive.
		recyclerView.addOnScrollListener(new ScrollListener(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// createViewModel reads artistMxmId and artist, so it must run after onCreate has filled
		// them.
		viewModel = createViewModel();

		// Each stream has its own callback, and each callback owns one or two slots: the top
		// tracks fill slot 2, related artists slot 5, and similar artists slot 4.
		viewModel.getArtist().observe(this, new ArtistCallback(this));
		viewModel.getAlbums().observe(this, new AlbumsCallback(this));
		viewModel.getTopTracks().observe(this, new ArtistsCallback(this));
		viewModel.getRelatedArtists().observe(this, new TracksCallback(this));
		viewModel.getSimilarArtists().observe(this, new LyricsCallback(this));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The toolbar title and shadow belong to the host activity, so they are recomputed for
		// this list when it returns to the screen.
		updateActionBarForScroll();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Writes the same keys that onCreate reads first, so a loaded artist survives recreation.
		outState.putParcelable("MXMCoreArtist.PARAM_NAME_OBJECT", this.artist);
		outState.putLong("MXMCoreArtist.PARAM_NAME_MXMID", this.artistMxmId);
	}

	@Override
	public void retryLoad() {
		// Offline, the loader shows for 300 ms before the connection error replaces it; online,
		// the view model reloads.
		if (!NetworkUtils.isNetworkConnected(getActivity())) {
			showLoader();
			getContentView().postDelayed(new Runnable() {
				@Override
				public void run() {
					showNoConnectionError();
				}
			}, 300);
		} else {
			showLoader();
			viewModel.refresh();
		}
	}

	@Override
	public void onEmptyState() {
		// -1 is passed as the icon argument.
		showGeneralErrorWithIcon(getResources().getString(R.string.no_artist_found), -1);
	}

	/**
	 * Subclasses may override this to supply a different view model, as long as it is a
	 * BaseArtistDetailViewModel.
	 */
	protected BaseArtistDetailViewModel createViewModel() {
		return ViewModelLookup.of(this, new BaseArtistDetailViewModel.Factory(getActivity().getApplication(), this.artistMxmId, this.artist)).get(BaseArtistDetailViewModel.class);
	}

	/**
	 * Shared result handling: the fragment is held weakly and a result arriving after it is gone
	 * is dropped.
	 */
	abstract static class ResultCallback<T> implements Observer<T> {

		protected WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;

		private ResultCallback(BaseArtistDetailLyricsFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public final void onChanged(T t) {
			BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;

			handleResult(fragment, t);

			// The artist stream skips the step below, so only the list streams stop the spinner
			// and decide on the fallback title.
			if (t instanceof MXMCoreArtist)
				return;

			// Waits until the view model reports nothing pending, so the fallback title is judged
			// on complete results.
			if (!fragment.viewModel.isAnyPending()) {
				fragment.refreshLayout.setRefreshing(false);

				// If hasBinder reports false for slots 1 to 5, a text from the
				// mxm_error_noconnection array goes in slot 6; otherwise slot 6 is cleared.
				if (!fragment.adapter.hasBinder(1, 2, 3, 4, 5)) {
					String text = ConfigManager.getRandomStringItem(fragment.getActivity(), R.array.mxm_error_noconnection);
					fragment.adapter.addBinder(6, new TitleAdapter(text, 6));
				} else {
					fragment.adapter.removeBinder(6);
				}
			}
		}

		public abstract void handleResult(BaseArtistDetailLyricsFragment fragment, T t);
	}

	static class ArtistCallback extends ResultCallback<MXMCoreArtist> {

		private ArtistCallback(BaseArtistDetailLyricsFragment fragment) {
			super(fragment);
		}

		@Override
		public void handleResult(BaseArtistDetailLyricsFragment fragment, MXMCoreArtist artist) {
			//We couldn't find the artist
			if (artist == null) {
				// A null artist shows the no_artist_found message.
				fragment.onEmptyState();
				return;
			}

			// Not found?
			if (!artist.getStatus().isSuccessful()) {
				// A result with an unsuccessful status shows the connection error screen.
				fragment.showNoConnectionError();
				return;
			}

			ArtistHeaderAdapter header = new ArtistHeaderAdapter();
			header.setArtist(artist);

			// Stored before the hook runs, so onArtistLoaded and onSaveInstanceState see the
			// loaded artist and its id.
			fragment.artist = artist;
			fragment.artistMxmId = artist.getId();
			fragment.onArtistLoaded(artist);

			fragment.adapter.addBinder(0, header);
			// Content replaces the loader only once the header is in slot 0.
			fragment.showContent();
		}
	}

	static class AlbumsCallback extends ResultCallback<AlbumResponse> {

		private AlbumsCallback(BaseArtistDetailLyricsFragment fragment) {
			super(fragment);
		}

		@Override
		public void handleResult(BaseArtistDetailLyricsFragment fragment, AlbumResponse response) {
			handleAlbums(fragment, response);
		}

		public void handleAlbums(BaseArtistDetailLyricsFragment fragment, AlbumResponse response) {
			// An empty or failed response clears both the recent-album slot and the album list
			// slot.
			if (response == null || !response.getStatusCode().isSuccessful() || response.getList() == null || response.getList().isEmpty()) {
				fragment.adapter.removeBinder(1);
				fragment.adapter.removeBinder(3);

				return;
			}

			// Only the first album in the list is checked for the recent-album section.
			MXMAlbum newAlbum = response.getList().get(0);

			// The release time is compared in milliseconds with a 30-day window: an album released
			// 10 days ago fills slot 1, while one released 45 days ago does not, and in that case
			// slot 1 is not touched.
			if (System.currentTimeMillis() - newAlbum.getReleaseTimestamp() < TimeUnit.DAYS.toMillis(30)) {
				AlbumSection albumSection = new AlbumSection(fragment, newAlbum);
				fragment.adapter.addBinder(1, albumSection);
			}

			ArtistAlbumsAdapter albumsAdapter = new ArtistAlbumsAdapter(fragment);
			albumsAdapter.setAlbums(response.getList());

			fragment.adapter.addBinder(3, albumsAdapter);
		}
	}

	static class ArtistsCallback extends ResultCallback<TrackResultHandler> {

		private ArtistsCallback(BaseArtistDetailLyricsFragment fragment) {
			super(fragment);
		}

		@Override
		public void handleResult(BaseArtistDetailLyricsFragment fragment, TrackResultHandler response) {
			handleArtists(fragment, response);
		}

		public void handleArtists(BaseArtistDetailLyricsFragment fragment, TrackResultHandler response) {
			// Any failure or empty list clears slot 2, so an earlier list does not remain after a
			// refresh.
			if (response == null || !response.getStatusCode().isSuccessful() || response.getList() == null || response.getList().isEmpty()) {
				fragment.adapter.removeBinder(2);
				return;
			}

			ArtistTopSongsAdapter adapter = new ArtistTopSongsAdapter(fragment);
			adapter.setTracks(response.getList());

			fragment.adapter.addBinder(2, adapter);
		}
	}

	static class TracksCallback extends ResultCallback<ArtistResponse> {

		private TracksCallback(BaseArtistDetailLyricsFragment fragment) {
			super(fragment);
		}

		@Override
		public void handleResult(BaseArtistDetailLyricsFragment fragment, ArtistResponse response) {
			handleTracks(fragment, response);
		}

		public void handleTracks(BaseArtistDetailLyricsFragment fragment, ArtistResponse response) {
			// Any failure or empty list clears slot 5.
			if (response == null || !response.getStatusCode().isSuccessful() || response.getList() == null || response.getList().isEmpty()) {
				fragment.adapter.removeBinder(5);
				return;
			}

			RelatedArtistsSection section = new RelatedArtistsSection(fragment);
			section.setArtists(response.getList());

			fragment.adapter.addBinder(5, section);
		}
	}

	static class LyricsCallback extends ResultCallback<CrowdUserHandler> {

		private LyricsCallback(BaseArtistDetailLyricsFragment fragment) {
			super(fragment);
		}

		@Override
		public void handleResult(BaseArtistDetailLyricsFragment fragment, CrowdUserHandler response) {
			handleLyrics(fragment, response);
		}

		public void handleLyrics(BaseArtistDetailLyricsFragment fragment, CrowdUserHandler response) {
			// Any failure or empty list clears slot 4.
			if (response == null || !response.getStatusCode().isSuccessful() || response.getList() == null || response.getList().isEmpty()) {
				fragment.adapter.removeBinder(4);
				return;
			}

			ArtistContributorsAdapter adapter = new ArtistContributorsAdapter(fragment);
			adapter.setContributors(response.getList());
			fragment.adapter.addBinder(4, adapter);
		}
	}

	/**
	 * Drives the toolbar from the header's scroll position and runs on
	 * resume and on every scroll. Any exception is printed and swallowed, leaving the toolbar as
	 * it was.
	 */
	private void updateActionBarForScroll() {
		try {
			// Position 0 is the header; if it is off screen or not yet laid out, the else branch
			// applies.
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
			if (holder != null && holder instanceof ArtistHeaderAdapter.HeaderViewHolder) {
				ArtistHeaderAdapter.HeaderViewHolder vh = (ArtistHeaderAdapter.HeaderViewHolder) holder;
				int visibleArtistNameHeight = vh.artistName.getBottom();
				int cutHeight = vh.itemView.getTop();
				// Example: name bottom 200 and item top -50 give 50 / 200 = 0.25; a top of -300
				// gives 1.5, clamped to 1.
				float alpha = Math.max(0f, Math.min(1f, (float) Math.abs(cutHeight) / visibleArtistNameHeight)); // Shadow grows as the header scrolls up past the artist name

				if (artist != null) {
					// Example: with name bottom 200, a top of -150 gives 50 and an empty title,
					// while a top of -250 gives -50 and the artist's name.
					ToolbarUtils.setTitle(getHostActivity(), (visibleArtistNameHeight + cutHeight) < 0 ? artist.getName() : ""); // Show the name in the toolbar once it has scrolled out of the header
				}

				getHostActivity().getMXMActionBarShadow().setAlpha(alpha);
				// The shadow is visible only when the list can still scroll up, meaning it is not
				// at its very top.
				getHostActivity().getMXMActionBarShadow().setVisibility((recyclerView.canScrollVertically(-1)) ? View.VISIBLE : View.GONE);
			} else { // Header is not the first item on screen
				if (artist != null) {
					ToolbarUtils.setTitle(getHostActivity(), artist.getName());
				}

				// With the header gone, the shadow is fully opaque and the title is always the
				// artist's name.
				getHostActivity().getMXMActionBarShadow().setAlpha(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class ScrollListener extends RecyclerView.OnScrollListener {

		private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;

		private ScrollListener(BaseArtistDetailLyricsFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;

			fragment.updateActionBarForScroll();
		}
	}

	/**
	 * Plain holder for a track row, created by createTrackHolder; it holds the fragment weakly and
	 * remembers the bound track for its click handlers.
	 */
	public static class TrackViewHolder {

		private MXMCoreTrack currentTrack;

		private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;

		private View moreButton;

		private TextView trackName;

		protected TextView trackAlbum;

		private ImageView trackImage;

		private ViewGroup rootView;

		protected TrackViewHolder(BaseArtistDetailLyricsFragment fragment, ViewGroup parent) {
			this.fragmentRef = new WeakReference<>(fragment);

			// Init view
			this.rootView = (ViewGroup) LayoutInflater.from(fragment.getContext()).inflate(R.layout.artist_detail_track_item, parent, false);

			this.trackImage = (ImageView) rootView.findViewById(R.id.track_image);
			this.trackName = (TextView) rootView.findViewById(R.id.track_name);
			this.trackAlbum = (TextView) rootView.findViewById(R.id.track_album);
			this.moreButton = rootView.findViewById(R.id.track_more);

			// One listener serves the row click, the row long click and the more button.
			TrackClickListener trackClickListener = new TrackClickListener();
			rootView.setOnClickListener(trackClickListener);
			rootView.setOnLongClickListener(trackClickListener);
			moreButton.setOnClickListener(trackClickListener);
		}

		public View getView() {
			return rootView;
		}

		public void bind(MXMCoreTrack track) {

			// If the fragment is gone, nothing changes, not even currentTrack.
			BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
			if (fragment == null)
				return;

			this.currentTrack = track;

			// A null track clears currentTrack but leaves the previous text and image in the
			// views.
			if (track == null)
				return;

			trackName.setText(track.getTrackName());
			trackAlbum.setText(track.getAlbumName());

			Context context = rootView.getContext();
			// The cover is requested at the image view's layout height, and the same placeholder
			// is used both while loading and on error.
			Picasso.with(context).load(track.getCoverArt(context, trackImage.getLayoutParams().height)).placeholder(R.drawable.placeholder_album_thumb).error(R.drawable.placeholder_album_thumb).fit().into(trackImage);
		}

		class TrackClickListener implements View.OnClickListener, View.OnLongClickListener {

			private TrackClickListener() {
			}

			@Override
			public void onClick(View v) {
				BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
				if (fragment == null)
					return;

				// The more button carries the track as its tag, so the menu anchor can hand it to
				// onContextItemSelected; context type 2 produces the open-lyrics item.
				if (v.getId() == R.id.track_more) {
					v.setTag(currentTrack);
					fragment.showPopupMenuAt(v, 2);
				} else {
					fragment.openTrack(currentTrack);
				}
			}

			@Override
			public boolean onLongClick(View v) {
				BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
				if (fragment == null)
					return false;

				// A long click anywhere on the row anchors the same menu on the more button,
				// exactly like tapping it.
				moreButton.setTag(currentTrack);
				fragment.showPopupMenuAt(moreButton, 2);
				return true;
			}
		}
	}

	@Override
	public void onMenuPrepared(View anchor, Menu menu, int contextType) {
		super.onMenuPrepared(anchor, menu, contextType);
		// Type 1 adds item id 0 for opening an album, and type 2 adds item id 1 for opening a
		// lyric. The anchor is set as the action view of the item at index 0 so its tag can be
		// read back on selection.
		switch (contextType) {
			case 1:
				// Open
				menu.add(0, 0, 0, R.string.context_menu_album_open);
				menu.getItem(0).setActionView(anchor);
				break;
			case 2:
				menu.add(0, 1, 0, R.string.context_menu_lyric_open);
				menu.getItem(0).setActionView(anchor);
				break;
			default:
				break;
		}
	}

	@SuppressWarnings("ResourceType")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The tag is cast by item id: id 0 expects an MXMAlbum and id 1 an MXMCoreTrack. Any other
		// id goes to the superclass.
		switch (item.getItemId()) {
			case 0:
				openAlbum((MXMAlbum) item.getActionView().getTag());
				return true;
			case 1:
				openTrack((MXMCoreTrack) item.getActionView().getTag());
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Hook called once the artist result is accepted and the fields are updated; the default does
	 * nothing.
	 */
	protected void onArtistLoaded(MXMCoreArtist artist) {
	}

	protected abstract void openTrack(MXMCoreTrack track);

	public abstract void openAlbum(MXMAlbum currentAlbum);

	public abstract void openCrowdUser(MXMCrowdUser user);

	public abstract void openArtist(MXMCoreArtist artist);

	public abstract void showLoading();

	public abstract void hideLoading();

	public abstract void openArtistAlbums();

	public abstract void showError();

	/**
	 * Gives sections a row holder tied to this fragment, so row clicks reach openTrack and the
	 * popup menu.
	 */
	public TrackViewHolder createTrackHolder(ViewGroup parent) {
		return new TrackViewHolder(this, parent);
	}

	public static String getTAG() {
		return getTAG(null);
	}

	/**
	 * The suffix is appended without a separator, so "X" gives the class name followed directly by
	 * "X"; null gives the bare class name.
	 */
	public static String getTAG(String customTAG) {
		return customTAG != null ? BaseArtistDetailLyricsFragment.class.getName() + customTAG : BaseArtistDetailLyricsFragment.class.getName();
	}
}
