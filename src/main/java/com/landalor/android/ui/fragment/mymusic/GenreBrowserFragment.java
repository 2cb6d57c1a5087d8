/*
 * Shows the device's music genres as a vertical list and lets the user open a genre, or play,
 * queue or add its tracks from a per-row popup menu. The list lives in the genres field, which is
 * taken from the saved state, else from GenreService, else starts empty. GenreAdapter reads that
 * list through a weak reference and GenreViewHolder binds each row. LibraryReceiver replaces the
 * list when the service broadcasts a successful result. BlacklistReceiver shows the loader when a
 * blacklist update starts and restarts the service when it ends, or sets pendingRefresh so
 * onResume restarts it later. onMenuPrepared stores the row's genre id for onContextItemSelected
 * to act on.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.Genre;
import com.landalor.android.ui.fragment.AlbumDetailFragment;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.CreatePlaylistActivity;
import app.ui.TypefaceHelper;
import app.ui.GenreService;
import app.ui.SpotifyHelper;
import android.support.v4.content.LocalBroadcastManager;
import app.ui.AppLogger;
import app.ui.MyMusicPagerAdapter;
import app.ui.R;

public class GenreBrowserFragment extends MXMFragment {

	/**
	 * Null between clearContentView and the next ensureContentView; LibraryReceiver drops results
	 * while it is null.
	 */
	protected GenreAdapter adapter;

	/**
	 * Id of the genre whose popup menu was last prepared; -1 means none, and every action in
	 * onContextItemSelected then returns true without doing anything.
	 */
	protected long selectedGenreId = -1;

	protected RecyclerView recyclerView;

    /**
     * The genre library.
     */
    private ArrayList<Genre> genres;

    /**
     * The library search result receiver.
     */
    private LibraryReceiver libraryReceiver = new LibraryReceiver();

	private BlacklistReceiver blacklistReceiver = new BlacklistReceiver();

	/**
	 * Set when a blacklist update finishes while there is no content view, so that onResume can
	 * start the reload once a view exists.
	 */
	private boolean pendingRefresh = false;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		/**
		 * React to Menu Click Events.
		 */
		setHasOptionsMenu(true);

        // Try to restore the library.
        if (icicle != null) {
            // Reads back the list written under the same "library" key in onSaveInstanceState.
            genres = icicle.getParcelableArrayList("library");
        }
		// If there is no library, try the service
		if (genres == null) {
            genres = GenreService.getGenres();
		}
		// and if there is nothing, create a new one.
		if (genres == null) {
            genres = new ArrayList<Genre>();
		}

		// Register the receiver for library search results.
		final IntentFilter filter = new IntentFilter(GenreService.ACTION_GENRE_SEARCH_RESULT);
        // Registered on the activity and unregistered in onDestroy through getActivity, so both
        // calls need the fragment to be attached.
        getActivity().registerReceiver(libraryReceiver, filter);

		final IntentFilter filter2 = new IntentFilter();
		filter2.addAction("BlacklistManager.ACTION_BLACKLIST_UPDATE_STARTED");
		filter2.addAction("BlacklistManager.ACTION_BLACKLIST_UPDATE_FINISHED");
		// Local broadcasts only. Unregistered in onDestroy through the same LocalBroadcastManager.
		LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(blacklistReceiver, filter2);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Builder builder = new Builder()
					.withLayout(R.layout.fragment_genre_list)
					.withLoaderVisible(true)
					.withGeneralError();
		return builder.build(getActivity(), container);
	}

    @Override
    public void ensureContentView() {
		super.ensureContentView();

        recyclerView = (RecyclerView) getContentView().findViewById(R.id.mxm_fragment_content);

        // The adapter keeps no copy of the data; it reads the fragment's genres list on each count
        // and bind.
        adapter = new GenreAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    @Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Picks the first visible state from the data gathered in onCreate.
        showGenresState();
	}

	@Override
	public void onResume() {
		super.onResume();

		synchronized (this) {
			// Reload results only reach the list when an adapter exists, so the reload waits for a
			// content view. The flag stays set until a reload is actually started.
			if (pendingRefresh && hasContentView()) {
				reloadGenres();
				pendingRefresh = false;
			}
		}
	}

    @Override
	public void clearContentView() {
		/**
		 * Unset the adapter and the list.
		 */

		if (adapter != null) {
			adapter = null;
		}

		if (recyclerView != null) {
			// Detaches the adapter from the view so the RecyclerView no longer refers to it once
			// the content is torn down.
			recyclerView.setAdapter(null);
		}

		adapter = null;
		recyclerView = null;

		super.clearContentView();
	}

	@Override
	public void onDestroy() {
        getActivity().unregisterReceiver(libraryReceiver);

        // GenreAdapter treats a null list as zero items, so any late layout pass shows an empty
        // list.
        genres = null;

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blacklistReceiver);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outcicle) {
        // Saves the current list so onCreate can restore it without asking the service again.
        outcicle.putParcelableArrayList("library", genres);
		super.onSaveInstanceState(outcicle);
	}

    /**
     * If the service reports no genres, the empty-genre message is shown. If the service has
     * genres but this list is null or empty, the loader stays up until LibraryReceiver delivers
     * them. Otherwise the list is shown.
     */
    private void showGenresState() {
        if (GenreService.isEmpty()) {
            onEmptyState();
        } else if (this.genres == null || this.genres.isEmpty()) {
            showLoader();
        } else {
            showContent();
        }
    }

	public void shufflePlay() {
		try {
			// Asks the media store for the ids of all external audio rows flagged as music, sorted
			// by title key, and hands the cursor to SpotifyHelper to shuffle.
			final Cursor cur = SpotifyHelper.query(
                    getActivity(),
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID },
					MediaStore.Audio.AudioColumns.IS_MUSIC + "=1", null,
					MediaStore.Audio.Media.TITLE_KEY);
			if (cur != null) {
                SpotifyHelper.shuffleAll(getActivity(), cur);
			}
		} catch (final Exception e) {
			// Failures are only logged, so a failed query leaves playback unchanged.
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
	}

	@Override
    public void onEmptyState() {
		showGeneralErrorRes(R.string.empty_gnere);
	}

	@Override
    public boolean accepts(final Object data) {
        // Any non-Cursor data throws a ClassCastException; a cursor counts as valid only when it
        // is non-null and has at least one row.
        Cursor cursor = (Cursor) data;
        return cursor != null && cursor.getCount() > 0;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onMenuPrepared(final View v, final Menu menu, final int position) {
		// A negative position means no row, so no menu is built.
		if (getActivity() != null && position >= 0) {
			try {
				// Items 4, 15 and 14 match the cases handled in onContextItemSelected.
				menu.add(0, 4, 0, R.string.play_selection);
				menu.add(0, 15, 0, R.string.play_next);
				menu.add(0, 14, 0, R.string.add_to_queue);
				final SubMenu sub = menu.addSubMenu(0, 0, 0,
						R.string.add_to_playlist);
				SpotifyHelper.populatePlaylistMenu(getActivity(), sub);
				final Genre genre = adapter.getGenre(position);
                // The chosen MenuItem does not carry the row, so the genre id is stored here for
                // onContextItemSelected.
                selectedGenreId = genre.getGenreId();
                if (android.text.TextUtils.isEmpty(genre.getGenreName())) {
					getString(R.string.unknown_genre_name);
				}
			} catch (Exception e) {
				AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem context) {
		ViewPager pager = null;
		// The pager is found from the root view because this fragment is one of its pages.
		if (getContentView() != null && getContentView().getRootView() != null)
			pager = (ViewPager) getContentView().getRootView().findViewById(R.id.fragment_mymusic_pager);

		if (pager != null) {
			MyMusicPagerAdapter adapter = (MyMusicPagerAdapter) pager.getAdapter();
			// Context item selections are offered to fragments in turn. This fragment handles them
			// only while the pager's current page passes isPageOf, and returns false otherwise so
			// another fragment can take the item.
			if (adapter.isPageOf(pager.getCurrentItem(), 1)) {
				try {
					switch (context.getItemId()) {
					case 4: {
						if (selectedGenreId == -1) {
							return true;
						}
						// Each action first resolves the stored genre to its track ids; here
						// playback starts at index 0 of that list.
						final long[] list = SpotifyHelper.getGenreTrackIds(
								getActivity(), selectedGenreId);
						SpotifyHelper.playTracks(getActivity(), list, 0);
						return true;
					}
					case 14: {
						if (selectedGenreId == -1) {
							return true;
						}
						final long[] list = SpotifyHelper.getGenreTrackIds(
								getActivity(), selectedGenreId);
						SpotifyHelper.addToQueue(getActivity(), list);
						return true;
					}
					case 15: {
						if (selectedGenreId == -1) {
							return true;
						}
						final long[] list = SpotifyHelper.getGenreTrackIds(
								getActivity(), selectedGenreId);
						SpotifyHelper.playNext(getActivity(), list, 2);
						return true;
					}
					case 2: {
						if (selectedGenreId == -1) {
							return true;
						}
						final long[] list = SpotifyHelper.getGenreTrackIds(
								getActivity(), selectedGenreId);
						// The target playlist id comes from the menu item's intent extra
						// "playlist", and is 0 when the extra is absent.
						final long playlist = context
								.getIntent().getLongExtra("playlist",
										0L);
						SpotifyHelper.addToPlaylist(getActivity(), list, playlist);
						return true;
					}
					case 3: {
						if (selectedGenreId == -1) {
							return true;
						}
                        // Opens the playlist creation screen with the genre's track ids passed as
                        // the initial items.
                        final Intent intent = new Intent();
                        intent.setClass(getActivity(), CreatePlaylistActivity.class);
						intent.putExtra("CreatePlaylist.EXTRA_PLAYLIST_ITEMS",
                                SpotifyHelper.getGenreTrackIds(getActivity(), selectedGenreId));
                        startActivity(intent);
						return true;
					}
					}
				} catch (NumberFormatException e) {
					AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
				}
			}
		}
		return false;
	}

	private void reloadGenres() {
		// Loading is asynchronous; the new genres arrive later through LibraryReceiver.
		GenreService.start(getActivity());
	}

	public static String getTAG() {
		return getTAG(null);
	}

	/**
	 * Appends the suffix directly to the class name with no separator, e.g. ".list" gives
	 * "com.landalor.android.ui.fragment.mymusic.GenreBrowserFragment.list"; null gives the bare
	 * class name.
	 */
	public static String getTAG(final String suffix) {
		return suffix != null ? GenreBrowserFragment.class.getName() + suffix
				: GenreBrowserFragment.class.getName();
	}


    /**
     * One list row with the genre name, a subtitle and a menu icon; clicks open the genre, while
     * long presses and icon taps show the row's popup menu.
     */
    static class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Weak, so a recycled holder does not keep a destroyed fragment alive; each use checks
         * that the fragment is still there.
         */
        private WeakReference<GenreBrowserFragment> fragmentRef;
        private TextView line1Text;
        private TextView line2Text;
        private ImageView menuImage;
        private ViewGroup itemGroup;

        public static GenreViewHolder create(GenreBrowserFragment fragment, ViewGroup parent) {
            // Inflated without attaching, because the RecyclerView adds the row itself.
            View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.fragment_genre_list_item, parent, false);
            return new GenreViewHolder(fragment, (ViewGroup)v);
        }

        public GenreViewHolder(GenreBrowserFragment fragment, ViewGroup view) {
            super(view);
            fragmentRef = new WeakReference<GenreBrowserFragment>(fragment);
            itemGroup = view;
            line1Text = (TextView) view.findViewById(R.id.line1);
            line1Text.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(fragment.getActivity()));
            line2Text = (TextView) view.findViewById(R.id.line2);
            line2Text.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(fragment.getActivity()));
            menuImage = (ImageView) view.findViewById(R.id.content_menu_img);
            menuImage.setOnClickListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setTag(this);
        }

        public void bind(Genre genre) {
            // Skips binding when the genre is missing or the fragment has lost its activity, since
            // the string and subtitle lookups need them.
            if (genre == null || fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                return;
            }

            String line = genre.getGenreName();
            if (android.text.TextUtils.isEmpty(line)) {
                line = fragmentRef.get().getString(R.string.unknown_genre_name);
            }
            line1Text.setText(line);

            // The subtitle is formatted from the genre's position value, not from its name.
            line = SpotifyHelper.formatSubtitle(fragmentRef.get().getActivity(), genre.getPosition());

            line2Text.setText(line);
        }


        @Override
        public void onClick(View v) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().getActivity() == null) {
                return;
            }

            final int id = v.getId();
            // The row root and the menu icon share this listener, so the view id decides the
            // action.
            if (id == R.id.genre_list_item_root) {
                try {
                    // getAdapterPosition gives the row's current index in the genres list, even
                    // after earlier rows have changed.
                    final Genre genre = fragmentRef.get().adapter.getGenre(getAdapterPosition());

                    String genreName = genre.getGenreName();
                    if (TextUtils.isEmpty(genreName)) {
                        genreName = fragmentRef.get().getString(R.string.unknown_genre_name);
                    }

                    final Bundle args = new Bundle();
                    // The genre id is passed as a string, next to the name shown on the detail
                    // screen.
                    args.putString("genre", String.valueOf(genre.getGenreId()));
                    args.putString("genre_string", genreName);
                    fragmentRef.get().getHostActivity().switchContent(AlbumDetailFragment.class, args);
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(GenreBrowserFragment.getTAG(), e.getMessage(), e);
                }
            } else if (id == R.id.content_menu_img) {
                try {
                    fragmentRef.get().showPopupMenuAt(menuImage, getAdapterPosition());
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(GenreBrowserFragment.getTAG(), e.getMessage(), e);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final int id = v.getId();
            if (id == R.id.genre_list_item_root) {
                try {
                    // A long press on the row opens the same popup as the menu icon and returns
                    // true to consume the press.
                    fragmentRef.get().showPopupMenuAt(menuImage, getAdapterPosition());
                    return true;
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(GenreBrowserFragment.getTAG(), e.getMessage(), e);
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Serves rows straight from the fragment's genres list, found through a weak reference.
     */
    static class GenreAdapter extends RecyclerView.Adapter<GenreViewHolder> {

        private WeakReference<GenreBrowserFragment> fragmentRef;

        public GenreAdapter(GenreBrowserFragment fragment) {
            fragmentRef = new WeakReference<GenreBrowserFragment>(fragment);
        }

        public Genre getGenre(final int position) {
            try {
                // Any failure, including a cleared fragment or an index out of range, yields null,
                // and bind then does nothing.
                return fragmentRef.get().genres.get(position);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows when the fragment is gone or its list has been cleared in
            // onDestroy.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().genres == null) {
                return 0;
            }

            return fragmentRef.get().genres.size();
        }

        @Override
        public GenreViewHolder onCreateViewHolder(ViewGroup group, int type) {
            return GenreViewHolder.create(fragmentRef.get(), group);
        }

        @Override
        public void onBindViewHolder(GenreViewHolder holder, int position) {
            holder.bind(getGenre(position));
        }
    }


	/**
	 * Tracks blacklist updates, which change which genres the service returns.
	 */
	class BlacklistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action       = intent.getAction();

            // With a view, an update start shows the loader and an update end reloads the genres;
            // without a view, only the end matters and it is deferred.
            if (hasContentView()) {
                try {
                    if (TextUtils.equals(action,
                            "BlacklistManager.ACTION_BLACKLIST_UPDATE_STARTED")) {
                        showLoader();
                    } else if (TextUtils.equals(action,
                            "BlacklistManager.ACTION_BLACKLIST_UPDATE_FINISHED")) {
                        reloadGenres();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Refresh later, once the content view is back.
                if (TextUtils.equals(action,
                        "BlacklistManager.ACTION_BLACKLIST_UPDATE_FINISHED")) {
                    synchronized (this) {
                        pendingRefresh = true;
                    }
                }
            }
        }
    }

    /**
     * Receives updated genre search results.
     */
    class LibraryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Results that arrive while detached or without an adapter are dropped.
            if (getActivity() == null || intent == null
                    || adapter == null) {
                return;
            }
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(GenreService.ACTION_GENRE_SEARCH_RESULT)) {

                // A missing status defaults to -1, which fails the positive check below.
                final int status = intent.getIntExtra(GenreService.EXTRA_STATUS, -1);
                final ArrayList<Genre> result =
                        intent.getParcelableArrayListExtra(GenreService.EXTRA_GENRE_LIBRARY);

                // Replaces the list only when the status is positive, StatusCode calls it a
                // success, and the result is non-empty; anything else shows the empty-genre
                // message.
                if (status > 0 && StatusCode.isSuccess(status)
                        && result != null && !result.isEmpty()) {

                    // Clear the library!
                    genres.clear();

                    // Store genres in library.
                    for (final Genre genre : result) {
                        // The list has just been cleared, so this only skips repeats within the
                        // result itself, by equals; e.g. [A, B, A] is stored as [A, B].
                        if (!genres.contains(genre)) {
                            genres.add(genre);
                        }
                    }

                    // Update the list.
                    adapter.notifyDataSetChanged();
                    // Switches from the loader to the list after the adapter has been told about
                    // the new data.
                    showContent();

                } else {
                    onEmptyState();
                }
            }
        }
    }
}
