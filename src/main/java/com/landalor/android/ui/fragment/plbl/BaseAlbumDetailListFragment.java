/*
 * Abstract paged list of one album's tracks, built on EndlessListFragment. The album id comes from
 * saved state or the launching intent. onActivityCreated calls loadAlbumById, which stores the id
 * in queryValue and resets scrollListener. Each loadPage call runs fetchAlbumTracks: it requests
 * the current page sorted by name ascending, hands it to onTracksLoaded, queues it in pendingItems
 * and advances currentPage. Rows are built by createItemViewHolder and bindTrack, with abstract
 * hooks for the streaming logo, badge and track opening. Scroll events are forwarded to one
 * externally registered listener.
 */
package com.landalor.android.ui.fragment.plbl;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;

import java.util.ArrayList;

import app.ui.AnalyticsHelper2;
import app.ui.AppHelper;
import app.ui.R;
import app.ui.BaseApplication;
import app.ui.BaseResponse;
import app.ui.AppLogger;
import app.ui.NetworkUtils;
import app.ui.RequestPriority;
import app.ui.ScrollCallbacks;
import app.ui.TrackResultHandler;
import app.ui.TypefaceHelper;

public abstract class BaseAlbumDetailListFragment extends EndlessListFragment<MXMCoreTrack> implements ScrollCallbacks {

    /**
     * -1 when the intent lacks the id extra.
     */
    private long        albumId;

    /**
     * May stay null; bindTrack then always falls into its non-album branch.
     */
    private MXMAlbum    album;

    /**
     * Holds only the latest registered listener; registering another replaces it.
     */
    private RecyclerView.OnScrollListener	addedScrollListener;

    /**
     * durationText may be null when the layout lacks a time view; the other views are used without
     * checks.
     */
    static class TrackViewHolder extends ItemViewHolder {
        TextView  titleText;
        TextView  durationText;
        TextView  subtitleText;
        ImageView streamingLogo;
        ImageView playIndicator;
        ImageView menuButton;

        public TrackViewHolder(View contentView) {
            super(contentView);
        }
    }

    protected abstract void updateStreamingBadge(ImageView logo, MXMCoreTrack track);
    protected abstract void openTrack(int index, boolean doScroll, boolean fastScroll);
    protected abstract void setStreamingLogo(ImageView streamingLogo);
    protected abstract void onTracksLoaded(ArrayList<MXMCoreTrack> tracks);

    @Override
    protected void bindItem(ItemViewHolder viewHolder, MXMCoreTrack item, int index) {
        bindTrack(viewHolder, item, index);
    }

    @Override
    protected BaseResponse loadPage() {
        return fetchAlbumTracks();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored state takes precedence over the intent, so a recreated fragment keeps its album
        // even if the intent changed.
        if(savedInstanceState != null) {
            this.album = savedInstanceState.getParcelable("MXMAlbum.object");
            this.albumId = savedInstanceState.getLong("MXMAlbum.mxm_id");
        } else if (getHostContext() != null && getHostContext().getIntent() != null) {
            this.albumId = getHostContext().getIntent().getLongExtra("MXMAlbum.mxm_id", -1L);
            this.album = getHostContext().getIntent().getParcelableExtra("MXMAlbum.object");
        }
        // swipe refresh is disabled in this fragment
        swipeEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scroll listener is attached before loading starts.
        onViewsReady();
        setGeneralErrorTextColor(R.color.mxm_text_main);
        loadAlbumById(this.albumId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(album != null) {
            outState.putParcelable("MXMAlbum.object", album);
        }
        // The id is always saved, while the album is saved only when present.
        outState.putLong("MXMAlbum.mxm_id", albumId);
    }

    @Override
    public void addListViewScrollListener(AbsListView.OnScrollListener listener) {
        // empty, this fragment doesn't use AbsListView
    }

    @Override
    public void addRecyclerScrollListener(RecyclerView.OnScrollListener listener) {
        this.addedScrollListener = listener;
    }

    private void onViewsReady() {
        recyclerView.addOnScrollListener(new ScrollListener());
    }

    @Override
    public void retryLoad() {
        super.retryLoad();
        // The list is cleared first. The id is re-read from the intent, and loadAlbumById does
        // nothing when it equals the current queryValue.
        resetList();
        if (getHostContext() != null) {
            loadAlbumById(getHostContext().getIntent().getLongExtra("MXMAlbum.mxm_id", -1L));
        }
        showLoader();
    }

    class ScrollListener extends RecyclerView.OnScrollListener {
        private ScrollListener() {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Forwards every scroll to the registered listener, if one exists.
            super.onScrolled(recyclerView, dx, dy);
            if(addedScrollListener != null) {
                addedScrollListener.onScrolled(recyclerView, dx, dy);
            }
        }
    }

    @Override
    protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        final Typeface regularFont = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getHostContext());
        View contentView = inflater.inflate(R.layout.track_list_item, parent, false);
        TrackViewHolder viewHolder = new TrackViewHolder(contentView);
        viewHolder.titleText = (TextView) viewHolder.contentView.findViewById(R.id.line1);
        viewHolder.titleText.setTypeface(regularFont);
        viewHolder.subtitleText = (TextView) viewHolder.contentView.findViewById(R.id.line2);
        viewHolder.subtitleText.setTypeface(regularFont);
        viewHolder.streamingLogo = (ImageView) viewHolder.contentView.findViewById(R.id.streaming_logo);
        // The logo image is set once per holder; visibility is decided per bind by
        // updateStreamingBadge.
        setStreamingLogo(viewHolder.streamingLogo);
        viewHolder.playIndicator = (ImageView) viewHolder.contentView.findViewById(R.id.play_indicator);
        viewHolder.durationText = (TextView) viewHolder.contentView.findViewById(R.id.time);
        if (viewHolder.durationText != null) {
            viewHolder.durationText.setTypeface(regularFont);
        }
        viewHolder.menuButton = (ImageView) viewHolder.contentView.findViewById(R.id.content_menu_img);
        return viewHolder;
    }

    protected void bindTrack(ItemViewHolder viewHolder, final MXMCoreTrack t, int position) {
        TrackViewHolder v = (TrackViewHolder) viewHolder;
        if (t != null) {

            String trackName = t.getTrackName();
            v.titleText.setText(trackName);

            // A zero track length yields an empty string rather than a formatted 0.
            String durationText = t.getTrackLength() == 0 ? "" : AppHelper.formatDuration(getHostContext(), t.getTrackLength());

            String artistName;
            // When the track artist differs from the album artist, the subtitle shows the track
            // artist. Otherwise, if the row has no separate time view and a duration exists, the
            // duration goes in the subtitle, e.g. "3:45". Otherwise it shows the artist.
            if (album != null && !album.getArtistName().equals(t.getArtistName())) {
                artistName = t.getArtistName();
            } else {
                if (v.durationText == null && !TextUtils.isEmpty(durationText)) {
                    artistName = durationText;
                } else {
                    artistName = t.getArtistName();
                }
            }
            v.subtitleText.setText(artistName);

            if (v.durationText != null) {
                v.durationText.setText(durationText);
            }

            // The play indicator is always hidden in this list.
            v.playIndicator.setVisibility(View.GONE);

            updateStreamingBadge(v.streamingLogo, t);

            // The click reads the row position from the view tag set below, not from a captured
            // variable.
            v.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null && v.getTag() != null && (v.getTag() instanceof Integer)) {
                        try {
                            showPopupMenuAt(v, (Integer)v.getTag());
                        } catch (Exception e) {
                            // Popup failures are logged and swallowed so a menu error cannot crash
                            // the list.
                            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
                        }
                    }
                }
            });
            v.menuButton.setTag(position);
        }
    }

    @Override
    protected String getGeneralErrorMessage() {
        return getHostContext() != null ? getHostContext().getString(R.string.error_empty_albumdetail_lyrics) : "";
    }

    @Override
    protected int getGeneralErrorIconRes() {
        return R.drawable.empty_icon_noalbums_gray;
    }

    private void loadAlbumById(long id) {
        // A positive id that is new or differs from queryValue is stored only when online; offline
        // shows the connection error and leaves queryValue unchanged. A non-positive id with no or
        // a different queryValue shows the empty state, e.g. id -1 with queryValue null. An id
        // equal to queryValue does nothing.
        if ((id > 0 && queryValue == null)
                || (id > 0 && queryValue != null && id != (long) queryValue)) {
            if (!NetworkUtils.isNetworkConnected(getHostContext())) {
                showNoConnectionError();
            } else {
                queryValue = id;
                scrollListener.reset();
            }
        } else if (queryValue == null || id != (long) queryValue) {
            onEmptyState();
        }
    }

    /**
     * Fetches the next page of the album's tracks synchronously.
     *
     * @return the response, or an error response if the request failed
     */
    protected synchronized TrackResultHandler fetchAlbumTracks() {
        // Synchronized so concurrent page loads cannot interleave page numbers. Any exception is
        // logged and becomes a status 703 response. A failed request leaves currentPage unchanged,
        // so the same page is asked for next time.
        try {

            final TrackResultHandler response = BaseApplication.getUserSession().requestAlbumTracks(getHostContext()
                    , (long) queryValue, this.currentPage, "s_track_lexicographic", "asc"
                    , new MXMTurkey("playing", RequestPriority.FOREGROUND));

            ArrayList<MXMCoreTrack> tracks = response.getList();
            // The subclass sees the page before it is queued for display.
            onTracksLoaded(tracks);
            pendingItems.addAll(tracks);
            ++this.currentPage;

            AppLogger.debug(getTAG(), "getData return status " + response.getStatusCode().toString());
            return response;

        } catch (final Exception e) {

            AppLogger.errorWithThrowable(getTAG(), "getData Exception " + e.getMessage(), e);
            return new TrackResultHandler(StatusCode.fromCode(703));

        }
    }

    @Override
    protected void onItemClicked(int index) {
        handleItemClick(index, false, true);
    }

    protected void handleItemClick(int index, boolean doScroll, boolean fastScroll) {
        // Out-of-range indexes are ignored, so stale menu positions cannot open a missing row.
        if (index >= adapter.getItemCount() || index < 0) {
            return;
        }

        if (getHostContext() != null) {
            // Analytics are sent only while attached; the track opens regardless.
            AnalyticsHelper2.sendView("view.lyrics.appearson_detail.clicked.item");
        }
        openTrack(index, doScroll, fastScroll);
    }

    /**
     * -1 until a menu is prepared, after which it keeps the last prepared position.
     */
    private int selectedPosition = -1;
    @Override
    public void onMenuPrepared(View v, Menu menu, int position) {
        if (position >= adapter.getItemCount()) {
            return;
        }
        selectedPosition = position;
        // Item id 200 must match the case in onOptionsItemSelected.
        menu.add(Menu.NONE, 200, Menu.NONE, R.string.context_menu_lyric_open);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (selectedPosition < 0) {
            return false;
        }

        switch (item.getItemId()) {
            case 200:
                // Passes fastScroll false, so the subclass skips its fast streaming path.
                handleItemClick(selectedPosition, false, false);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Does nothing by default; subclasses override it to play streaming tracks.
     */
    public void playStreamingTracks() {
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * Example: a suffix of "List" returns the fully qualified class name followed by "List"; null
     * returns the name alone.
     */
    public static String getTAG(final String suffix) {
        if (suffix != null) {
            return BaseAlbumDetailListFragment.class.getName() + suffix;
        }
        return BaseAlbumDetailListFragment.class.getName();
    }

}
