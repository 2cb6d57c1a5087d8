/*
 * Pages through one artist's albums in an endless list, newest release first, for subclasses that
 * name the detail screen to open. The artist id comes from fragment arguments or, when there are
 * none, from the activity intent. loadArtistAlbums stores that id in queryValue and resets paging.
 * The list's loadPage hook then returns loadAlbums, which fetches page currentPage, drops invalid
 * items, queues the rest in pendingItems and advances the page. Taps and the single context-menu
 * entry both end in onItemClicked, which starts the detail activity with the album, and the page
 * size and optional result cap survive recreation through the saved state bundle.
 */
package com.landalor.android.ui.fragment.artist;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import app.ui.AlbumResponse;
import app.ui.AnalyticsHelper2;
import app.ui.AppHelper;
import app.ui.R;
import app.ui.BaseApplication;
import app.ui.BaseResponse;
import app.ui.AppLogger;
import app.ui.NetworkUtils;
import app.ui.RequestPriority;
import app.ui.TypefaceHelper;

public abstract class BaseArtistDetailAlbumsFragment extends EndlessListFragment<MXMAlbum> {

    /**
     * Row whose context menu was last prepared, -1 until then; onContextItemSelected opens this
     * row.
     */
    private int selectedPosition;

    /**
     * When positive, caps the total number of albums fetched; the default -1 turns the cap off,
     * and only restored state sets it otherwise.
     */
    private int resultCountLimit;

    /**
     * Albums requested per page, taken from the user session's default page size unless restored.
     */
    private int itemsPerPage;

    /**
     * Instantiates a new artist detail albums fragment.
     */
    public BaseArtistDetailAlbumsFragment() {
        selectedPosition = -1;
        resultCountLimit = -1;
        itemsPerPage = BaseApplication.getUserSession().getDefaultPageSize(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a missing key keeps the
            // constructor's value.
            resultCountLimit = savedInstanceState.getInt("mResultCoutLimit", resultCountLimit);
            itemsPerPage = savedInstanceState.getInt("mItemPerPage", itemsPerPage);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setGeneralErrorTextColor(R.color.mxm_text_main);

        // The artist id is read here because the activity, and so its intent, is available by now.
        loadArtistIdFromIntent(getActivity().getIntent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mResultCoutLimit", resultCountLimit);
        outState.putInt("mItemPerPage", itemsPerPage);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_trackinfo_list_fragment;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Data Loading
    // /////////////////////////////////////////////////////////////////////////

    // Starts loading the albums of the given artist
    private void loadArtistAlbums(long artistId, boolean clearAll) {
        // When offline, the method returns before touching any query state.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showNoConnectionError();
            return;
        }

        // A new query starts when the id is positive and differs from the current query (or there
        // is none), or when clearAll is set. The list is reset unless it holds loaded
        // items, then paging restarts.
        if (artistId > 0 && queryValue == null || (artistId > 0 && queryValue != null && artistId != (Long) queryValue) || clearAll) {

            if (!hasLoadedItems()) {
                resetList();
            }

            // queryValue is the artist id that loadAlbums sends with each request, and the scroll
            // listener's reset restarts its paging state.
            queryValue = Long.valueOf(artistId);
            scrollListener.reset();
        } else {
            try {
                // Example: with query 7, id 7 changes nothing, while id -1 differs and leads to
                // the empty state; with no query at all, unboxing the null queryValue throws and
                // the catch also shows the empty state.
                if (artistId != (Long) queryValue) {
                    onEmptyState();
                }
            } catch (Exception e) {
                onEmptyState();
            }

        }
    }

    @Override
    protected void onItemClicked(int position) {
        // Ignores positions past the end of the adapter, which a stale selectedPosition could
        // hold.
        if (position >= adapter.getItemCount()) {
            return;
        }

        MXMAlbum album = adapter.getItem(position);

        if (getActivity() != null) {
            AnalyticsHelper2.sendView("view.lyrics.appearson.clicked.item");
        }

        Intent intent = new Intent(getActivity(), getDetailActivityClass());
        // Both the album object and its id travel in the intent, and the target class comes from
        // the subclass.
        intent.putExtra("MXMAlbum.object", album);
        intent.putExtra("MXMAlbum.mxm_id", album.getAlbumId());
        getHostActivity().startActivity(intent);
    }

    @Override
    public void onMenuPrepared(View v, Menu menu, int position) {
        try {
            if (position >= adapter.getItemCount()) {
                return;
            }

            // Remembered because onContextItemSelected receives only the menu item, not the row.
            selectedPosition = position;

            // Id 200 is the one onContextItemSelected matches.
            menu.add(0, 200, 0, R.string.context_menu_album_open);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }

        try {
            switch (menuItem.getItemId()) {
                case 200:
                    // Reuses the tap path, so the menu entry and a tap open the same screen.
                    onItemClicked(selectedPosition);
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }

        return false;
    }

    @Override
    protected void onPullToRefresh() {
        resetList();

        // Reads only the artist key, unlike loadArtistIdFromIntent, which tries the track's artist
        // key first; the fragment's arguments must be set.
        long artistId = getArguments().getLong("MXMCoreArtist.PARAM_NAME_MXMID", -1L);

        // clearAll forces a fresh query even when the id equals the current one, after resetList
        // has already emptied the list.
        loadArtistAlbums(artistId, true);
        showLoader();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Albums Loading
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected BaseResponse loadPage() {
        return loadAlbums();
    }

    /**
     * Load albums.
     *
     * @return the album response
     */
    protected synchronized AlbumResponse loadAlbums() {
        // Synchronized, so concurrent calls cannot interleave their updates to currentPage and
        // pendingItems.
        AlbumResponse obj = null;
        int items;
        try {

            items = itemsPerPage;

            if (resultCountLimit > 0) {
                // With a cap, requests only what remains, at most 10. Example: cap 25 and 10 per
                // page: page 3 asks for 25 - 20 = 5, and page 4 gets -5, so no request is made.
                items = Math.min(10, resultCountLimit - itemsPerPage * (currentPage - 1));
            }

            if (items > 0) {

                // Sorted by release date descending, so pages run from newest to oldest.
                obj = BaseApplication.getUserSession().fetchAlbums(getActivity(), (Long) queryValue, null,
                        currentPage, items,
                        "s_release_date", "desc", new MXMTurkey("desc", RequestPriority.FOREGROUND));

            }

            if (obj == null) {
                // Null means no request was made or nothing came back; the page counter is not
                // advanced.
                return obj;
            }

            // Invalid entries are dropped before queueing, so they never reach the adapter.
            AppHelper.removeInvalidItems(obj.getList());

            pendingItems.addAll(obj.getList());
            // Only a fetch that returned a response moves paging to the next page.
            currentPage++;

        } catch (Exception e) {
            // Any exception in this method becomes a response with status code 703 rather than
            // propagating to the caller.
            obj = new AlbumResponse(StatusCode.fromCode(703));
        }

        return obj;
    }

    static class AlbumViewHolder extends ItemViewHolder {

        /**
         * Weak, so holders retained by the RecyclerView do not keep the fragment alive.
         */
        public WeakReference<BaseArtistDetailAlbumsFragment> fragmentRef;

        public View menuButton;

        public TextView titleView;

        public TextView subtitleView;

        public ImageView thumbView;

        /**
         * Instantiates a new album view holder.
         *
         * @param fragment the fragment
         * @param parent   the parent
         */
        public AlbumViewHolder(final BaseArtistDetailAlbumsFragment fragment, final ViewGroup parent) {
            super(LayoutInflater.from(fragment.getActivity()).inflate(R.layout.artist_detail_albums_list_item, parent, false));

            fragmentRef = new WeakReference<BaseArtistDetailAlbumsFragment>(fragment);

            final Typeface typeface = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(fragment.getActivity());

            titleView = (TextView) contentView.findViewById(R.id.line1);
            titleView.setTypeface(typeface);

            subtitleView = (TextView) contentView.findViewById(R.id.line2);
            subtitleView.setTypeface(typeface);

            thumbView = (ImageView) contentView.findViewById(R.id.icon);
            menuButton = contentView.findViewById(R.id.content_menu_img);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the adapter position set in bindAlbum; a missing or non-Integer
                    // tag, or a collected fragment, makes the click do nothing.
                    if (fragmentRef != null && fragmentRef.get() != null && v != null && v.getTag() != null && v.getTag() instanceof Integer) {
                        try {
                            fragmentRef.get().showPopupMenuAt(v, ((Integer) v.getTag()).intValue());
                        } catch (Exception e) {
                            AppLogger.errorWithThrowable(BaseArtistDetailAlbumsFragment.getTAG(), e.getMessage(), e);
                        }
                    }
                }
            });

        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // ViewHolder Methods
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected ItemViewHolder createItemViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
        return new AlbumViewHolder(this, parent);
    }

    @Override
    protected void bindItem(ItemViewHolder holder, MXMAlbum item, final int position) {
        bindAlbum(holder, item, position);
    }

    protected void bindAlbum(final ItemViewHolder holder, final MXMAlbum album, final int position) {
        final AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
        if (album == null) {
            return;
        }

        albumHolder.titleView.setText(album.getAlbumName());

        StringBuilder buffer = new StringBuilder();

        // The subtitle is the release type, then ", " and the year when both are present. Example:
        // type EP with no year gives "EP", and with nothing at all it reads "Unknown".
        buffer.append(album.getReleaseType());

        if (buffer.length() > 0 && (album.getReleaseYear() != null && album.getReleaseYear().length() > 0)) {
            buffer.append(", ");
        }

        if (album.getReleaseYear() != null) {
            buffer.append(album.getReleaseYear());
        }

        if (buffer.length() == 0) {
            buffer.append("Unknown");
        }
        albumHolder.subtitleView.setText(buffer.toString());

        // Refreshed on every bind because holders are recycled, so the menu button always reports
        // the row it currently shows.
        albumHolder.menuButton.setTag(position);

        // Picasso rejects an empty path, so an empty URL becomes null and the placeholder shows
        // instead.
        String imageUrl = album.getBestCoverUrl() != null && album.getBestCoverUrl().length() != 0 ? album.getBestCoverUrl() : null;

        Picasso.with(getActivity())
                .load(imageUrl)
                .placeholder(R.drawable.placeholder_album_thumb)
                .error(R.drawable.placeholder_album_thumb)
                .fit()
                .into(albumHolder.thumbView);

    }

    @Override
    protected String getGeneralErrorMessage() {
        return getActivity().getString(R.string.error_empty_albums);
    }

    @Override
    protected int getGeneralErrorIconRes() {
        return R.drawable.empty_icon_noalbums_gray;
    }

    /**
     * Load artist id from intent.
     *
     * @param intent the intent
     */
    public void loadArtistIdFromIntent(final Intent intent) {
        // Arguments take priority: the intent is read only when there are no arguments, even if
        // those arguments carry no id.
        if (getArguments() != null) {

            // The track's artist key is tried first, then the artist key; -1 marks absence, and
            // only a positive id starts a query.
            long artistId = getArguments().getLong("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L);

            if (artistId < 0) {
                artistId = getArguments().getLong("MXMCoreArtist.PARAM_NAME_MXMID", -1L);
            }

            if (artistId > 0) {
                loadArtistAlbums(artistId, false);
            }
        } else {
            if (intent != null) {
                long artistId = intent.getLongExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L);

                if (artistId < 0) {
                    artistId = intent.getLongExtra("MXMCoreArtist.PARAM_NAME_MXMID", -1L);
                }

                if (artistId > 0) {
                    loadArtistAlbums(artistId, false);
                }
            }
        }
    }

    @Override
    public boolean hasLoadedItems() {
        return super.hasLoadedItems();
    }

    @Override
    public void showLoader() {
        super.showLoader();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Protected Methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Gets the detail activity's class which is used in the ClickListener.
     *
     * @return the detail activity class
     */
    protected abstract Class<?> getDetailActivityClass();

    public static String getTAG() {
        return getTAG(null);
    }

    public static String getTAG(String plus) {
        // The class name, followed by the suffix when one is given; getTAG() passes null to get
        // the plain name.
        final StringBuilder stringBuilder = new StringBuilder(BaseArtistDetailAlbumsFragment.class.getName());
        if (plus != null) {
            stringBuilder.append(plus);
        }
        final String TAG = stringBuilder.toString();
        return TAG;
    }
}
