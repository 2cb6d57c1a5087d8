/*
 * Shows the Spotify tab of the music library as a grid of charts, songs, the user's playlists and
 * featured playlists. refreshData starts four independent loads: user playlists, featured
 * playlists, charts and a background translation-playlist task. Each callback stores its result,
 * sets its loaded flag and calls loadBinders. loadBinders builds the rows only once accepts
 * confirms that Spotify is available, the user is logged in, the device is online and all four
 * flags are set. The empty and error overlays are inflated lazily from ViewStubs. Logout, or
 * resuming while Spotify is inactive, clears the flags so the next refresh fetches everything
 * again.
 */
package com.landalor.android.ui.fragment.spotify;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.MusicLibraryFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.ui.R;
import app.ui.AlbumDetailActivity;
import app.ui.BinderMapAdapter;
import app.ui.AnalyticsHelper;
import app.ui.ColorUtils;
import app.ui.AppLogger;
import app.ui.InappHelper;
import app.ui.NetworkUtils;
import app.ui.PlaylistListener;
import app.ui.PremiumPrompt;
import app.ui.ResultCallback;
import app.ui.RoundedButtonDrawable;
import app.ui.ServiceType;
import app.ui.SpotifyHelper3;
import app.ui.SpotifyLabelAdapter;
import app.ui.SpotifyPlaylistTab;
import app.ui.SpotifyPlaylistsActivity;
import app.ui.SpotifyTabSection;
import app.ui.StoreActivity;
import app.ui.StreamingManager;
import android.support.v4.widget.SwipeRefreshLayout;
import app.ui.ToolbarUtils;
import app.ui.ViewUtils;

public class SpotifyTabFragment extends MusicLibraryFragment {

    /**
     * Cap on user playlists shown in the tab; UserPlaylistsCallback trims to it, so 25 fetched
     * playlists become the first 10.
     */
    private final int maxUserPlaylists = 10;

    /**
     * Grid column count chosen in onCreate: 4 on 720dp tablets, 3 on large screens, otherwise 2.
     * Being static, every instance reads the value from the most recent onCreate.
     */
    public static int spanCount;
    private BinderMapAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Filled by the load callbacks and read both when the rows are built and later inside click
     * listeners.
     */
    private List<StreamingPlaylist> userPlaylists;
    private List<StreamingPlaylist> featuredPlaylists;
    private List<StreamingPlaylist> charts;
    /**
     * Heading for the featured row, delivered by FeaturedCallback together with its list.
     */
    private String featuredTitle;

    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup emptyView;
    private ViewStub emptyStub;
    private ViewGroup errorView;
    private ViewStub errorStub;

    /**
     * One flag per load, each set only by its own callback; accepts needs all four. Logout and an
     * inactive resume clear them, and refreshData re-requests only the ones still false.
     */
    private boolean userPlaylistsLoaded;
    private boolean featuredLoaded;
    private boolean chartsLoaded;
    private boolean translationsLoaded;

    /**
     * Keeps handleLoadError from toasting more than once per refresh round; refreshData clears it.
     */
    private boolean errorToastShown;
    /**
     * Saved in the instance state so the view event is sent once even across recreation.
     */
    private boolean analyticsTracked;
    private boolean tipShown = false;

    /**
     * The span lookup compares the adapter's view type with PLAYLIST.ordinal(), so reordering the
     * constants changes which rows get a single column.
     */
    public enum ItemType {
        LIST,
        LABEL,
        BUTTON,
        PLAYLIST
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * With suffix "_x" the result is the full class name followed by "_x"; with null it is the
     * plain class name.
     */
    public static String getTAG(String keySuffix) {
        if (keySuffix != null) {
            return SpotifyTabFragment.class.getName() + keySuffix;
        } else {
            return SpotifyTabFragment.class.getName();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the flag written under the same key in onSaveInstanceState.
        if (savedInstanceState != null) {
            tipShown = savedInstanceState.getBoolean("tipShowNotifiyed");
        }

        spanCount = ViewUtils.isTablet720(getAppContext()) ? 4 :
                ViewUtils.isLargeScreen(getAppContext()) ? 3 : 2;

        if (savedInstanceState != null) {
            analyticsTracked = savedInstanceState.getBoolean("hasTrackedAnalytics");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Built with general and connection error views and the loader initially hidden; the
        // content layout holds the list and the two overlay stubs.
        return new MXMFragment.Builder()
                .withGeneralError()
                .withConnectionError()
                .withLoaderVisible(false)
                .withLayout(R.layout.fragment_spotify_tab_layout)
                .build(getHostActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        final View v = getContentView();
        recyclerView = (RecyclerView) v.findViewById(R.id.spotify_tab_list);
        recyclerView.setHasFixedSize(true);

        // Shows the action-bar shadow whenever the list can still scroll up, meaning it is not at
        // the top.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (getHostActivity() != null) {
                    getHostActivity().setActionBarDropshadowVisible(recyclerView.canScrollVertically(-1));
                }
            }
        });

        // Orientation 1 is vertical and the layout is not reversed.
        final GridLayoutManager layoutManager = new GridLayoutManager(getAppContext(), spanCount, 1, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Playlist cells take one column and every other row spans the full width. With
                // spanCount 2, playlists sit two per row under a full-width label.
                if (adapter.getItemViewType(position) == ItemType.PLAYLIST.ordinal()) {
                    return 1;
                } else {
                    return spanCount;
                }
            }
        });

        // The adapter must exist before loadBinders runs. While accepts is false loadBinders
        // returns early, and the rows are then added by the load callbacks.
        adapter = new BinderMapAdapter();
        loadBinders();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // A new content view means the old overlays are gone, so the cached views are dropped and
        // the stubs looked up again for lazy inflation.
        emptyView = null;
        errorView = null;
        emptyStub = (ViewStub) v.findViewById(R.id.fragment_spotify_tab_empty_stub);
        errorStub = (ViewStub) v.findViewById(R.id.fragment_spotify_tab_error_stub);
    }

    @Override
    public boolean accepts(Object data) {
        // Returns false when Spotify is unavailable or not logged in. When offline it also shows the
        // connection error. Otherwise it is true only when all four loads are done.
        if (!SpotifyHelper3.isSpotifyAvailable(getAppContext(), ServiceType.SPOTIFY)
                || !StreamingManager.getInstance().isLoggedIn(1, getAppContext())) {
            return false;
        }

        if (!NetworkUtils.isNetworkConnected(getAppContext())) {
            showNoConnectionError();
            return false;
        }

        // For example, with charts and featured loaded but translations pending, this is false, so
        // loadBinders waits for the last callback.
        return userPlaylistsLoaded && featuredLoaded
                && chartsLoaded && translationsLoaded;
    }

    @Override
    public void showContent() {
        // Hides whichever overlay is visible, checking the empty view first, and brings the list
        // back.
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        showActionBar();
        super.showContent();
    }

    @Override
    public void retryLoad() {
        super.retryLoad();

        // Re-requests only the loads whose flags are still false.
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When Spotify is active: offline shows the connection error, and online with data still
        // pending shows the loader. Otherwise it shows the not-connected state and clears the
        // flags so a later login refetches everything.
        ToolbarUtils.setTitle(getHostActivity(), "");
        if (isSpotifyActive()) {
            if (!NetworkUtils.isNetworkConnected(getAppContext())) {
                showNoConnectionError();
            } else if (!accepts(null)) {
                showLoader();
            }
        } else {
            onEmptyState();
            userPlaylistsLoaded = false;
            featuredLoaded = false;
            chartsLoaded = false;
            translationsLoaded = false;
        }

        registerLoginListener();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The flag is restored in onCreate, so a recreated fragment does not send the event again.
        if (!analyticsTracked) {
            AnalyticsHelper.trackEvent("view.myspotify.showed");
            analyticsTracked = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreate.
        outState.putBoolean("hasTrackedAnalytics", analyticsTracked);
        outState.putBoolean("tipShowNotifiyed", tipShown);

        super.onSaveInstanceState(outState);
    }

    /**
     * Initialize binders with fragment content
     */
    private void loadBinders() {
        try {
            // Gate for building the rows: nothing is added until every load has finished and the
            // fragment still has a context.
            if (!accepts(null) || getAppContext() == null) {
                return;
            }

            // Stops the spinner of whichever overlay last set swipeRefresh.
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            // Rows go in at indices 0 to 5: charts, songs, the my-playlists label, the user
            // playlist grid, the featured label and the featured grid.
            final SpotifyTabSection chartsSection = new SpotifyTabSection();
            chartsSection.setTitle(getString(R.string.fragment_spotify_tab_charts));
            chartsSection.setListener(new SpotifyTabSection.OnSpotifyTabClickListener() {

                @Override
                public void onTabClick(Context context) {
                    Bundle bundle = new Bundle();
                    // putParcelableArrayList needs an ArrayList, so the charts are copied into
                    // one; null is passed when no charts arrived.
                    bundle.putParcelableArrayList("charts",
                            charts != null ? new ArrayList<>(charts) : null);
                    getHostActivity().switchContent(SpotifyChartsFragment.class, bundle);
                }
            });

            adapter.addBinder(0, chartsSection, true);

            final SpotifyTabSection songsSection = new SpotifyTabSection();
            songsSection.setTitle(getString(R.string.fragment_spotify_tab_songs));
            songsSection.setCompact();
            songsSection.setListener(new SpotifyTabSection.OnSpotifyTabClickListener() {

                @Override
                public void onTabClick(Context context) {
                    getHostActivity().switchContent(SpotifySongsFragment.class, null);
                }
            });

            adapter.addBinder(1, songsSection, true);

            // Add the user's playlists to the views.

            final SpotifyLabelAdapter myPlaylistsSection = new SpotifyLabelAdapter();
            // The second title is the lower-cased view-all text; clicking the label opens the full
            // playlists screen.
            myPlaylistsSection.setTitles(getString(R.string.fragment_spotify_tab_my_playlists),
                    getString(R.string.fragment_spotify_tab_view_all).toLowerCase());

            myPlaylistsSection.setListener(new SpotifyLabelAdapter.OnLabelClickListener() {
                @Override
                public void onLabelClicked(Context context) {
                    context.startActivity(new Intent(context, SpotifyPlaylistsActivity.class));
                }
            });

            adapter.addBinder(2, myPlaylistsSection, true);

            final SpotifyPlaylistTab playlistSection = new SpotifyPlaylistTab();
            playlistSection.setPlaylists(userPlaylists);

            playlistSection.setClickListener(new SpotifyPlaylistTab.PlaylistClickListener() {
                @Override
                public void onPlaylistClick(Context context, int position) {
                    // The position indexes userPlaylists as read at click time, so it has to match
                    // the list passed to setPlaylists above.
                    final StreamingPlaylist selectedPlaylist = userPlaylists.get(position);
                    Intent intent = new Intent(getHostActivity(), AlbumDetailActivity.class);
                    intent.putExtra("playlist", "streaming");
                    intent.putExtra("playlist_string", selectedPlaylist.getName());
                    intent.putExtra("streaming_param", selectedPlaylist);
                    getHostActivity().startActivity(intent);
                }
            });

            adapter.addBinder(3, playlistSection, true);

            // Add featured playlists to the view.

            int spotifyColor = ColorUtils.getColor(getHostContext(),
                    R.color.blueberry);
            int tintColor = ViewUtils.withAlpha(spotifyColor, 0.06f);

            final SpotifyLabelAdapter featuredPlaylistSectionTitle = new SpotifyLabelAdapter();
            // No second title for this label, and no listener is set on it.
            featuredPlaylistSectionTitle.setTitles(featuredTitle, "");
            featuredPlaylistSectionTitle.setTextColors(spotifyColor, null);
            featuredPlaylistSectionTitle.setBackgroundColor(tintColor);

            adapter.addBinder(4, featuredPlaylistSectionTitle, true);

            final SpotifyPlaylistTab featuredPlaylistSection = new SpotifyPlaylistTab();
            featuredPlaylistSection.setPlaylists(featuredPlaylists);
            featuredPlaylistSection.setBackgroundColor(tintColor);

            featuredPlaylistSection.setClickListener(new SpotifyPlaylistTab.PlaylistClickListener() {
                @Override
                public void onPlaylistClick(Context context, int position) {
                    final StreamingPlaylist selectedPlaylist = featuredPlaylists.get(position);
                    Intent intent = new Intent(getHostActivity(), AlbumDetailActivity.class);
                    intent.putExtra("playlist", "streaming");
                    intent.putExtra("playlist_string", selectedPlaylist.getName());
                    intent.putExtra("streaming_param", selectedPlaylist);
                    getHostActivity().startActivity(intent);
                }
            });

            adapter.addBinder(5, featuredPlaylistSection, true);

            // Shows the list only after all six rows are added.
            showContent();
        } catch (final Exception ex) {
            // Any failure while building the rows is logged and handled like a load error.
            AppLogger.errorWithThrowable(getTAG(), "Error loading binders for Spotify tab", ex);
            handleLoadError();
        }
    }

    @Override
    public int getMenuItemId() {
        return R.id.menu_change;
    }

    @Override
    public int getSelectedItemId() {
        return R.id.spotify_change;
    }

    @Override
    protected void onSpotifyLoginFailed() {
        // A failed login is treated like a failed load.
        handleLoadError();
    }

    @Override
    protected void onSpotifyLoggedIn() {
        // With a logged-in session the data is fetched again. Otherwise the not-connected empty state
        // is shown.
        if (StreamingManager.getInstance().isLoggedIn(1, getAppContext())) {
            refreshData();
        } else {
            onEmptyState();
        }
    }

    @Override
    public void onSpotifyLoggedOut() {
        super.onSpotifyLoggedOut();
        // Clearing the flags means the next login reloads every section.
        onEmptyState();
        userPlaylistsLoaded = false;
        featuredLoaded = false;
        chartsLoaded = false;
        translationsLoaded = false;
    }

    @Override
    public void onBottomSheetResult(int requestCode, int action, Parcelable resultItem) {
        super.onBottomSheetResult(requestCode, action, resultItem);

        // This bottom-sheet action switches to the My Music tab.
        if (action == R.id.my_music_change) {
            showMyMusicTab();
        }
    }

    @Override
    public void onEmptyState() {
        // The stub is null before ensureContentView has run.
        if (emptyStub == null) {
            return;
        }

        // A ViewStub leaves its parent once inflated, and inflating it again throws, so the view
        // is built only on the first call and reused afterwards.
        if (emptyView == null && emptyStub.getParent() != null) {
            emptyView = (ViewGroup) emptyStub.inflate();

            ((TextView) emptyView.findViewById(R.id.fragment_spotify_tab_empty_message))
                    .setText(R.string.fragment_spotify_tab_empty_message_not_connected);
            ((TextView) emptyView.findViewById(R.id.fragment_spotify_tab_empty_message_sub))
                    .setText(R.string.fragment_spotify_tab_empty_message_sub_not_connected);

            // Pull-to-refresh is disabled in the not-connected state.
            swipeRefresh = (SwipeRefreshLayout) emptyView.findViewById(R.id.swipe_container);
            swipeRefresh.setEnabled(false);

            TextView button = (TextView) emptyView.findViewById(R.id.fragment_spotify_tab_empty_button);
            button.setText(getString(R.string.fragment_spotify_tab_empty_button));
            setupSpotifyButton(button);

            emptyView.findViewById(R.id.fragment_spotify_tab_not_now_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMyMusicTab();
                        }
                    });
        }

        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }

        // The list and action bar are hidden behind the overlay; showContent restores both.
        recyclerView.setVisibility(View.GONE);
        hideActionBar();
    }

    private void showErrorState() {
        if (errorStub == null) {
            return;
        }

        // Inflated only while the fragment is attached, because getResources and getString need
        // the host.
        if (errorView == null && isAdded()) {
            errorView = (ViewGroup) errorStub.inflate();

            ((TextView) errorView.findViewById(R.id.fragment_spotify_tab_empty_message))
                    .setText(R.string.fragment_spotify_tab_error_message);
            ((TextView) errorView.findViewById(R.id.fragment_spotify_tab_empty_message_sub))
                    .setText(R.string.fragment_spotify_tab_error_message_sub);
            ((ImageView) errorView.findViewById(R.id.fragment_spotify_tab_empty_image))
                    .setImageDrawable(getResources().getDrawable(R.drawable.fragment_spotify_tab_error));
            ((LinearLayout) errorView.findViewById(R.id.fragment_spotify_tab_empty_button_container))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshData();
                        }
                    });

            TextView button = (TextView) errorView.findViewById(R.id.fragment_spotify_tab_empty_button);
            button.setText(getString(R.string.fragment_spotify_tab_error_button));
            ViewUtils.setBackgroundCompat(button,
                    new RoundedButtonDrawable.Builder(getAppContext())
                            .setCornerRadius(ViewUtils.dpToPx(10.0F, getAppContext()))
                            .setNormalColorRes(R.color.mxm_orange_new)
                            .setPressedColorRes(R.color.mxm_orange_new_pressed)
                            .build());

            // swipeRefresh now points at the error overlay's refresh layout, which retries through
            // refreshData.
            swipeRefresh = (SwipeRefreshLayout) errorView.findViewById(R.id.swipe_container);
            swipeRefresh.setEnabled(false);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshData();
                }
            });

            // The error overlay reuses the empty-state layout but hides its not-now button.
            errorView.findViewById(R.id.fragment_spotify_tab_not_now_button)
                    .setVisibility(View.GONE);
        }

        errorStub.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public String getActionBarTitle() {
        // getString throws when the fragment is detached, in which case no title is returned.
        try {
            return getString(R.string.spinner_spotify);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void onConfigureView(View view) {
        super.onConfigureView(view);

        // Styles the view as a rounded Spotify-green button and turns its text white when it is a
        // TextView.
        ViewUtils.setBackgroundCompat(view,
                new RoundedButtonDrawable.Builder(getAppContext())
                        .setCornerRadius(ViewUtils.dpToPx(10.0F, getAppContext()))
                        .setNormalColorRes(R.color.spotify_green)
                        .setPressedColorRes(R.color.spotify_green_pressed)
                        .build());

        if (view instanceof TextView) {
            ((TextView) view).setTextColor(ColorUtils.getColor(getAppContext(), R.color.white));
        }
    }

    /**
     * Update fragment with new data
     */
    private void refreshData() {
        // Starts a new round, so a failure in it may toast again.
        errorToastShown = false;

        // Only loads not yet finished are requested, so a retry after a partial failure repeats
        // only the failed ones. Each callback calls loadBinders, and the rows are built by
        // whichever finishes last.
        if (!userPlaylistsLoaded) {
            StreamingManager.getInstance().fetchPlaylists(1,
                    1, new SpotifyTabFragment.UserPlaylistsCallback(this));
        }

        if (!featuredLoaded) {
            StreamingManager.getInstance().setErrorListener(1,
                    new SpotifyTabFragment.FeaturedCallback(this));
        }

        if (!chartsLoaded) {
            StreamingManager.getInstance().loadPlaylists(1,
                    new SpotifyTabFragment.ChartsCallback(this));
        }

        if (!translationsLoaded) {
            // A fresh task is needed each time because an AsyncTask instance can be executed only
            // once.
            new PlaylistLoadTask(this).execute();
        }
    }

    /**
     * Handles load errors that may have occurred while loading fragment
     * content.
     */
    private void handleLoadError() {
        // Offline shows the connection error without a toast. Otherwise, when the service is
        // supported, the fragment is attached and this round has not yet toasted, it toasts once
        // and switches to the error overlay.
        if (!NetworkUtils.isNetworkConnected(getAppContext())) {
            showNoConnectionError();
        } else if (StreamingManager.getInstance().isServiceSupported(1,
                getAppContext()) && getAppContext() != null && isAdded() && !errorToastShown) {
            errorToastShown = true;
            Toast.makeText(getAppContext(),
                    getString(R.string.fragment_spotify_tab_error_toast),
                    Toast.LENGTH_SHORT)
                    .show();

            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }

            // showContent hides any empty overlay and shows the action bar, then showErrorState
            // hides the list behind the error view.
            showContent();
            showErrorState();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.spotify_tab, menu);

        final MenuItem item = menu.findItem(R.id.menu_get_premium);
        if (item != null) {
            // The premium item is shown and tinted only when ads are shown and billing is
            // unavailable; otherwise it is hidden.
            if (InappHelper.shouldShowAds(getHostContext())
                    && !InappHelper.isBillingAvailable()) {
                item.getIcon().setColorFilter(PremiumPrompt.getPrimaryColor(getHostContext()), PorterDuff.Mode.MULTIPLY);
            } else {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_get_premium) {
            // Opens the store and still lets the superclass handle the item.
            StoreActivity.open(getHostContext(), StoreActivity.StoreSource.SPOTIFY_ACTIONBAR);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A static class holding only a weak reference, so a pending request does not keep the
     * fragment alive; a result arriving after the fragment is collected is dropped.
     */
    static class ChartsCallback implements ResultCallback {

        private WeakReference<SpotifyTabFragment> fragmentRef;

        private ChartsCallback(SpotifyTabFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(Object data) {
            // The raw list is cast without checking its element type.
            onChartsLoaded((List) data);
        }

        public void onChartsLoaded(List<StreamingPlaylist> data) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            SpotifyTabFragment fragment = fragmentRef.get();

            fragment.charts = data;
            fragment.chartsLoaded = true;
            fragment.loadBinders();
        }

        @Override
        public void onError(int statusCode, String message) {
            Log.d(getTAG(), "Failure charts: " + message + " - reason: " + statusCode);

            // A status of 1 is only logged; any other status shows the error handling.
            if (statusCode != 1 && fragmentRef != null
                    && fragmentRef.get() != null) {
                fragmentRef.get().handleLoadError();
            }
        }
    }

    /**
     * Receives the featured heading together with its playlists through the listener set in
     * refreshData.
     */
    static class FeaturedCallback implements PlaylistListener {

        private WeakReference<SpotifyTabFragment> fragmentRef;

        private FeaturedCallback(SpotifyTabFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPlaylists(String title, List<StreamingPlaylist> data) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }

            SpotifyTabFragment fragment = fragmentRef.get();

            fragment.featuredPlaylists = data;
            fragment.featuredTitle = title;
            fragment.featuredLoaded = true;
            fragment.loadBinders();
        }

        @Override
        public void onPlaylistError(int statusCode, String message) {
            Log.d(getTAG(), "Failure featured playlists: " + message + " - reason: " + statusCode);

            // As with charts, status 1 is only logged.
            if (statusCode != 1 && fragmentRef != null
                    && fragmentRef.get() != null) {
                fragmentRef.get().handleLoadError();
            }
        }
    }

    static class UserPlaylistsCallback implements ResultCallback {

        private WeakReference<SpotifyTabFragment> fragmentRef;

        private UserPlaylistsCallback(SpotifyTabFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(Object data) {
            onUserPlaylistsLoaded((List) data);
        }

        public void onUserPlaylistsLoaded(List<StreamingPlaylist> data) {
            // A null result returns without setting userPlaylistsLoaded, so accepts stays
            // false and the list is not built until a later fetch delivers a list.
            if (data == null || fragmentRef == null
                    || fragmentRef.get() == null) {
                return;
            }

            SpotifyTabFragment fragment = fragmentRef.get();

            // Keeps at most maxUserPlaylists entries: 25 gives indices 0 to 9, and 4 keeps all 4.
            // subList is a view over the delivered list, not a copy.
            fragment.userPlaylists = data.subList(0, data.size() > fragment.maxUserPlaylists
                    ? fragment.maxUserPlaylists : data.size());
            fragment.userPlaylistsLoaded = true;
            fragment.loadBinders();
        }

        @Override
        public void onError(int statusCode, String message) {
            Log.d(getTAG(), "Failure user playlists: " + message + " - reason: " + statusCode);

            if (statusCode != 1 && fragmentRef != null
                    && fragmentRef.get() != null) {
                // As with the other callbacks, status 1 is only logged.
                fragmentRef.get().handleLoadError();
            }
        }
    }

    /**
     * Runs fetchTranslationPlaylists off the main thread. Only the loaded flag is set, even for a
     * null or empty result, so this load stops blocking the tab once it finishes.
     */
    static class PlaylistLoadTask extends AsyncTask<Void, Void, ArrayList<SpotifyTranslationPlaylist>> {

        private final WeakReference<SpotifyTabFragment> fragmentRef;

        PlaylistLoadTask(SpotifyTabFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<SpotifyTranslationPlaylist> doInBackground(Void... params) {
            // Names the pool thread after this task's class.
            Thread.currentThread().setName("AsyncTask - " + getClass().getName());
            return SpotifyHelper3.fetchTranslationPlaylists();
        }

        @Override
        protected void onPostExecute(ArrayList<SpotifyTranslationPlaylist> playlists) {
            // onPostExecute runs on the main thread, so loadBinders can touch views from here.
            onPlaylistsFetched(playlists);
        }

        protected void onPlaylistsFetched(ArrayList<SpotifyTranslationPlaylist> playlists) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().translationsLoaded = true;
                fragmentRef.get().loadBinders();
            }
        }
    }
}
