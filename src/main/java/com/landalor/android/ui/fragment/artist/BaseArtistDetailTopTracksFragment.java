/*
 * Loads an artist's songs, best-rated first, page by page into the endless list the base class
 * drives. onActivityCreated finds the artist id and stores it in queryValue; each loadPage call
 * then fetches page currentPage for that id, drops invalid songs, hands them to onTracksLoaded and
 * appends them to pendingItems. Taps and the context menu both end in openLyricsAt, with different
 * flags, and the context menu's row is kept in selectedPosition from preparing the menu until an
 * item is chosen.
 */
package com.landalor.android.ui.fragment.artist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppHelper;
import app.ui.AppLogger;
import app.ui.BaseApplication;
import app.ui.BaseResponse;
import app.ui.NetworkUtils;
import app.ui.RequestPriority;
import app.ui.R;
import app.ui.TrackResultHandler;

/**
 * Paged list of an artist's best-rated songs. The artist id comes from the arguments or the
 * intent ("ModelTrack.PARAM_NAME_ARTIST_MXMID", then "MXMCoreArtist.PARAM_NAME_MXMID"). Subclasses
 * open the chosen song and style the streaming logo and album art.
 */
public abstract class BaseArtistDetailTopTracksFragment extends EndlessListFragment<MXMCoreTrack> {

    /** The loaded songs in list order. */
    protected final TracksAdapter tracksAdapter = new TracksAdapter();

    /** The artist id (a Long) the list was loaded for; null before loading. */
    protected Object artistIdArg;

    /**
     * -1 until a context menu is prepared, which onContextItemSelected treats as no row chosen.
     */
    private int selectedPosition = -1;

    /**
     * Opens the song at the row. isFixed: opened from the context menu; trackingSpotify: playback
     * through the streaming service may be tried first.
     */
    protected abstract void openLyricsAt(int rowPos, boolean isFixed, boolean trackingSpotify);

    /**
     * Called once for each new row holder; bindItem still hides the logo on every bind.
     */
    protected abstract void styleStreamingLogo(ImageView logo);

    /**
     * Called on each bind before the image load; the cover is loaded only if the view is left
     * visible.
     */
    protected abstract void bindAlbumArt(ImageView itemTrackArt, MXMCoreTrack model);

    /** Called on the loading thread with each new page before it is shown. */
    protected abstract void onTracksLoaded(ArrayList<MXMCoreTrack> result);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setGeneralErrorTextColor(R.color.mxm_text_main);
        // clearAll is false, so nothing is reset when queryValue already holds this artist.
        loadArtist(getArtistId(), false);
    }

    /**
     * Tries four sources in order and keeps the first non-negative id, or -1 when none has one.
     * The fragment must be attached, as getActivity() is used directly.
     */
    private long getArtistId() {
        Bundle args = getArguments();
        Intent intent = getActivity().getIntent();
        long artistId = args != null ? args.getLong("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L) : -1L;
        // Each later lookup runs only while the id is still negative: arguments without either key
        // plus an intent extra of 42 give 42.
        if (artistId < 0 && args != null) artistId = args.getLong("MXMCoreArtist.PARAM_NAME_MXMID", -1L);
        if (artistId < 0 && intent != null) artistId = intent.getLongExtra("ModelTrack.PARAM_NAME_ARTIST_MXMID", -1L);
        if (artistId < 0 && intent != null) artistId = intent.getLongExtra("MXMCoreArtist.PARAM_NAME_MXMID", -1L);
        return artistId;
    }

    /**
     * Only prepares loading and does not fetch: it stores the id in queryValue (and artistIdArg)
     * for loadPage and resets the scroll listener. No connection shows the connection error, and
     * an id of 0 or below, including -1 from getArtistId, shows the empty state.
     */
    private void loadArtist(long artistId, boolean clearAll) {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showNoConnectionError();
            return;
        }
        if (artistId <= 0) {
            onEmptyState();
            return;
        }
        // queryValue must hold a Long here. With queryValue 7, artist 7 and clearAll false nothing
        // changes; artist 9 switches the list to 9.
        if (clearAll || queryValue == null || artistId != (Long) queryValue) {
            // The list is cleared here only when it holds no loaded items.
            if (!hasLoadedItems()) {
                resetList();
            }
            queryValue = Long.valueOf(artistId);
            artistIdArg = queryValue;
            scrollListener.reset();
        }
    }

    @Override
    protected void onPullToRefresh() {
        // The list is emptied first, and clearAll true stores the id again even for the same
        // artist.
        resetList();
        loadArtist(getArtistId(), true);
        showLoader();
    }

    @Override
    protected BaseResponse<?> loadPage() {
        // Any exception, including one from a null response, becomes a response with status 703;
        // currentPage is then not advanced, so the next call asks for the same page.
        TrackResultHandler response;
        try {
            response = BaseApplication.getUserSession().searchTracks(getActivity(), (Long) queryValue, false,
                    currentPage, BaseApplication.getUserSession().getDefaultPageSize(getActivity()),
                    "s_track_rating", "desc", new MXMTurkey("playing", RequestPriority.FOREGROUND));
            ArrayList<MXMCoreTrack> tracks = response.getList();
            AppHelper.removeInvalidItems(tracks);
            if (tracks != null) {
                onTracksLoaded(tracks);
                pendingItems.addAll(tracks);
            }
            // Advanced even when the page came back without a list.
            currentPage++;
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
            response = new TrackResultHandler(StatusCode.fromCode(703));
        }
        return response;
    }

    @Override
    protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // styleStreamingLogo runs once here per holder, not on each bind.
        TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.track_list_item_search, parent, false));
        styleStreamingLogo(holder.streamingLogo);
        return holder;
    }

    @Override
    protected void bindItem(ItemViewHolder vh, MXMCoreTrack track, final int position) {
        TrackViewHolder holder = (TrackViewHolder) vh;
        holder.line1.setText(track.getTrackName());
        holder.line2.setText(track.getAlbumName());
        // The row position is carried on the menu button's tag.
        holder.menuButton.setTag(position);
        holder.streamingLogo.setVisibility(View.GONE);
        bindAlbumArt(holder.icon, track);
        // The same placeholder shows while loading and on failure.
        if (holder.icon.getVisibility() == View.VISIBLE) {
            Picasso.with(getActivity())
                    .load(track.getCoverArt100())
                    .placeholder(R.drawable.placeholder_album_thumb)
                    .error(R.drawable.placeholder_album_thumb)
                    .fit()
                    .into(holder.icon);
        }
    }

    @Override
    protected void onItemClicked(int position) {
        // Positions at or past the count of loaded songs are ignored.
        if (position >= adapter.getItemDataCount()) {
            return;
        }
        // A plain tap: not from the menu, and streaming playback may be tried.
        openLyricsAt(position, false, true);
    }

    @Override
    public void onMenuPrepared(View v, Menu menu, int position) {
        if (position >= adapter.getItemDataCount()) {
            return;
        }
        // Remembered because onContextItemSelected gets only the menu item.
        selectedPosition = position;
        // Item id 1 is the one onContextItemSelected answers.
        menu.add(0, 1, 0, R.string.context_menu_lyric_open);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only item 1 with a remembered row opens the song, as from the menu and without
        // streaming; anything else returns false.
        if (item != null && item.getItemId() == 1 && selectedPosition >= 0) {
            openLyricsAt(selectedPosition, true, false);
            return true;
        }
        return false;
    }

    @Override
    protected String getGeneralErrorMessage() {
        // Needs an attached activity.
        return getActivity().getString(R.string.error_empty_tracks);
    }

    /** The loaded songs, read through the list adapter. */
    public class TracksAdapter {

        public List<MXMCoreTrack> getTracks() {
            // Never null: a new empty list when there is no adapter or it has no items.
            return adapter == null || adapter.getItems() == null ? new ArrayList<MXMCoreTrack>() : adapter.getItems();
        }

        public MXMCoreTrack getTrack(int position) {
            // null while the list adapter does not exist yet.
            return adapter == null ? null : adapter.getItem(position);
        }
    }

    /**
     * Looks up the row's views once per inflated row; bindItem reads them from here.
     */
    static class TrackViewHolder extends ItemViewHolder {
        final ImageView icon;
        final TextView line1;
        final TextView line2;
        final ImageView streamingLogo;
        final View menuButton;

        TrackViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            line1 = (TextView) view.findViewById(R.id.line1);
            line2 = (TextView) view.findViewById(R.id.line2);
            streamingLogo = (ImageView) view.findViewById(R.id.streaming_logo);
            menuButton = view.findViewById(R.id.content_menu_img);
        }
    }
}
