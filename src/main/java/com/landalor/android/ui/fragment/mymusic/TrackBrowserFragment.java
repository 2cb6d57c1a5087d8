/*
 * Lists audio tracks from the media store, or the current play queue, in a ListView. The user can
 * play, queue, add to playlists, delete or drag-reorder them. onActivityCreated leads to onStart,
 * where initQuery turns the arguments into a URI, a selection and a sort order, and ensureAdapter
 * makes the adapter and calls loadTracks once a content view exists. loadTracks runs runQuery in a
 * QueryTask off the main thread, and onLoadFinished hands the cursor to the adapter or shows the
 * empty message. selectedPosition, set by a tap or by the menu's preparation, tells the menu
 * handlers which cursor row they act on.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import app.ui.AppLogger;
import app.ui.CreatePlaylistActivity;
import app.ui.DeleteTracksActivity;
import app.ui.IMediaPlaybackService;
import app.ui.R;
import app.ui.ReorderController;
import app.ui.ScrollCallbacks;
import app.ui.SdCardUtils;
import app.ui.SpotifyHelper;

/**
 * The tracks of an album, artist, genre or playlist of the device's music, as AlbumDetailFragment
 * shows them (its arguments: "album", "artist", "genre" or "playlist" with an id, or the playlists
 * "recentlyadded", "podcast" and "nowplaying"). A tap plays the list from the track; the track's
 * menu plays, queues, adds to a playlist or deletes it. The Spotify lists subclass it and fill
 * the same columns from the streaming service.
 */
public class TrackBrowserFragment extends MXMFragment implements ScrollCallbacks {

    /**
     * Item ids of the track menu; MENU_DELETE is also the request code of the delete screen, which
     * onActivityResult matches in order to reload.
     */
    protected static final int MENU_PLAY = 4;
    protected static final int MENU_PLAY_NEXT = 15;
    protected static final int MENU_ADD_TO_QUEUE = 14;
    protected static final int MENU_PLAYLIST_SELECTED = 2;
    protected static final int MENU_NEW_PLAYLIST = 3;
    protected static final int MENU_DELETE = 9;

    /** The list's columns; the streaming lists add their own after them. */
    protected String[] projection = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DURATION
    };
    protected String sortOrder;
    protected ListView listView;
    protected TrackListAdapter adapter;
    /**
     * The cursor row that a tap or the menu last chose; at -1, selectedTrackId gives -1 and the
     * menu handlers defer to the superclass.
     */
    protected int selectedPosition = -1;

    private android.net.Uri queryUri;
    private String selection;
    private String[] selectionArgs;
    private String playlist;
    /**
     * The running load, kept so that a newer load or onDestroy can cancel it.
     */
    private QueryTask queryTask;
    /** Set by a host that scrolls a header over the list (AlbumDetailFragment). */
    private AbsListView.OnScrollListener headerScrollListener;
    /**
     * The top padding for the host's header, kept so that a list made after setHeaderHeight still
     * gets it.
     */
    private int headerHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder().withLayout(R.layout.fragment_track).withLoaderVisible(true).withGeneralError()
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        listView = (ListView) getContentView().findViewById(R.id.fragment_track_touch_interceptor);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header views, so they are subtracted to get the cursor row;
                // with one header, a tap at list position 3 plays cursor row 2.
                playTrack(adapter.toCursorPosition(position) - listView.getHeaderViewsCount());
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showPopupMenuAt(view, adapter.toCursorPosition(position) - listView.getHeaderViewsCount());
                return true;
            }
        });
        // A listener given before the list existed is attached now.
        if (headerScrollListener != null) {
            listView.setOnScrollListener(headerScrollListener);
        }
        // Runs here as well as in setHeaderHeight, since the height may arrive before or after the
        // list is made.
        applyHeaderHeight();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Calls the Bundle overload of onStart below, not the lifecycle onStart().
        onStart(savedInstanceState);
    }

    /** Reads the arguments and shows the list (once the content view is there). */
    public void onStart(Bundle savedInstanceState) {
        // initQuery runs first because enableReorder reads playlist and loadTracks uses the query
        // fields.
        initQuery(getArguments());
        enableReorder();
        ensureAdapter();
    }

    /** The play queue and the user's playlists are reordered by dragging their rows. */
    private void enableReorder() {
        // Dragging is on only for "nowplaying" or a numeric playlist id; names such as
        // "recentlyadded" or "podcast" parse to -1 and stay fixed, as do lists with no playlist
        // argument.
        if (!(listView instanceof ReorderController) || playlist == null
                || !"nowplaying".equals(playlist) && parseId(playlist) < 0) {
            return;
        }
        ((ReorderController) listView).setDragEnabled(true);
        ((ReorderController) listView).setDropListener(new ReorderController.OnDropListener() {
            @Override
            public void onDrop(int from, int to) {
                // A drop in place, or a drop after the fragment has left its activity, changes
                // nothing.
                if (from == to || getActivity() == null) {
                    return;
                }
                if ("nowplaying".equals(playlist)) {
                    IMediaPlaybackService service = SpotifyHelper.getService();
                    try {
                        if (service != null) {
                            service.moveQueueItem(from, to);
                        }
                    } catch (RemoteException e) {
                        AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
                    }
                } else {
                    MediaStore.Audio.Playlists.Members.moveItem(getActivity().getContentResolver(),
                            parseId(playlist), from, to);
                }
                // The list is reloaded from the changed queue or playlist rather than moved row by
                // row.
                loadTracks();
            }
        });
    }

    /** The query of the list, from the fragment's arguments. */
    protected void initQuery(Bundle args) {
        // Every field is reset first, so a second call with other arguments keeps none of the
        // earlier filters.
        queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        selection = MediaStore.Audio.Media.TITLE + " != ''";
        selectionArgs = null;
        sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        playlist = null;
        if (args == null) {
            return;
        }
        String album = args.getString("album");
        String artist = args.getString("artist");
        String genre = args.getString("genre");
        playlist = args.getString("playlist");
        if (album != null) {
            selection += " AND " + MediaStore.Audio.Media.ALBUM_ID + "=?";
            selectionArgs = new String[]{album};
            if (artist != null) {
                selection += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
                // Both ids are set again in the order of the two placeholders; album "12" with
                // artist "7" gives args {"12", "7"}.
                selectionArgs = new String[]{album, artist};
            }
            sortOrder = MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY;
        } else if (artist != null) {
            selection += " AND " + MediaStore.Audio.Media.ARTIST_ID + "=?";
            selectionArgs = new String[]{artist};
            sortOrder = MediaStore.Audio.Media.ALBUM_KEY + ", " + MediaStore.Audio.Media.TRACK;
        } else if (genre != null) {
            // A non-numeric genre id parses to -1.
            queryUri = MediaStore.Audio.Genres.Members.getContentUri("external", parseId(genre));
            sortOrder = MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER;
        } else if ("recentlyadded".equals(playlist)) {
            int weeks = SpotifyHelper.loadInt(getActivity(), "numweeks", 2);
            // Media-store dates are seconds since the epoch, so the milliseconds are divided by
            // 1000. With the default of 2 weeks, the cutoff is now minus 1,209,600 seconds. The
            // 3600L makes the product long.
            long since = System.currentTimeMillis() / 1000 - weeks * 3600L * 24 * 7;
            selection += " AND " + MediaStore.MediaColumns.DATE_ADDED + ">?";
            selectionArgs = new String[]{String.valueOf(since)};
            sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        } else if ("podcast".equals(playlist) || "podcasts".equals(playlist)) {
            selection += " AND " + MediaStore.Audio.Media.IS_PODCAST + "=1";
        } else if (playlist != null && !"nowplaying".equals(playlist)) {
            queryUri = MediaStore.Audio.Playlists.Members.getContentUri("external", parseId(playlist));
            sortOrder = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
        }
        // The music-only filter applies to the plain, album and artist lists and to
        // "recentlyadded", but not to genres, podcasts or member playlists.
        if (genre == null && playlist == null || "recentlyadded".equals(playlist)) {
            selection += " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        }
    }

    /**
     * Non-numeric text, null included, yields -1.
     */
    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** Makes and attaches the adapter and loads the tracks when there is none yet. */
    protected synchronized void ensureAdapter() {
        if (!hasContentView()) {
            return;
        }
        // Only a missing adapter leads to a new one and a load, so repeated calls on one view
        // don't query again.
        if (adapter == null) {
            createAdapter();
            attachAdapter();
            loadTracks();
        }
        ensureListView();
    }

    protected void createAdapter() {
        adapter = new TrackListAdapter(getActivity());
    }

    protected void attachAdapter() {
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    protected void ensureListView() {
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
    }

    /** Runs the query off the main thread; onLoadFinished gets the cursor. */
    protected void loadTracks() {
        if (getActivity() == null) {
            return;
        }
        if (queryTask != null) {
            // cancel(false) lets the old task finish, but its cursor goes to onCancelled, which
            // closes it, instead of reaching onLoadFinished.
            queryTask.cancel(false);
        }
        showLoader();
        // The application context keeps the background query from holding the activity.
        queryTask = new QueryTask(this, getActivity().getApplicationContext());
        queryTask.execute();
    }

    Cursor runQuery(Context context) {
        if ("nowplaying".equals(playlist)) {
            return queueCursor(context);
        }
        return SpotifyHelper.query(context, queryUri, queryProjection(), selection, selectionArgs, sortOrder);
    }

    private String[] queryProjection() {
        if (queryUri != null && !queryUri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            // Genre and playlist members name the track's id audio_id.
            String[] p = projection.clone();
            // The alias keeps column 0 named _id, which CursorAdapter requires and getListTrackIds
            // reads as the track id.
            p[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID + " AS " + MediaStore.Audio.Media._ID;
            return p;
        }
        return projection;
    }

    /** The play queue, in its order. */
    private Cursor queueCursor(Context context) {
        // Uses the same columns as projection, so the adapter and column 0 work as for a store
        // query; without a service the cursor stays empty and the empty message shows.
        MatrixCursor rows = new MatrixCursor(projection);
        IMediaPlaybackService service = SpotifyHelper.getService();
        if (service == null) {
            return rows;
        }
        try {
            for (TrackEntry e : SpotifyHelper.getTrackEntries(context, service.getQueue())) {
                rows.addRow(new Object[]{e.getTrackId(), e.getTitle(), e.getPath(), e.getArtist(), e.getAlbum(),
                        e.getArtistId(), e.getDuration()});
            }
        } catch (RemoteException ex) {
            AppLogger.errorWithThrowable(getTAG(), ex.getMessage(), ex);
        }
        return rows;
    }

    public void onLoadFinished(Cursor cursor) {
        queryTask = null;
        // The view or adapter went away during the load, and nothing else will own the cursor, so
        // it is closed here.
        if (!hasContentView() || adapter == null) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        if (swapCursor(cursor)) {
            showContent();
        } else {
            showGeneralErrorRes(R.string.empty_playlist);
        }
    }

    /** Shows cursor; false when it has no tracks. */
    protected boolean swapCursor(Cursor cursor) {
        if (adapter != null) {
            // changeCursor closes the cursor it replaces.
            adapter.changeCursor(cursor);
        }
        // A null or empty result leads onLoadFinished to show the empty-playlist message.
        return cursor != null && cursor.getCount() > 0;
    }

    protected boolean isTranslationsMode() {
        return false;
    }

    /** Stops following a remote playlist; a local list follows nothing. */
    public void stopPlaylistSync() {
    }

    @Override
    public void retryLoad() {
        super.retryLoad();
        if (adapter != null) {
            loadTracks();
        }
    }

    @Override
    public void addRecyclerScrollListener(android.support.v7.widget.RecyclerView.OnScrollListener listener) {
        // This list is a ListView; see addListViewScrollListener.
    }

    @Override
    public void addListViewScrollListener(AbsListView.OnScrollListener listener) {
        headerScrollListener = listener;
        if (listView != null) {
            listView.setOnScrollListener(listener);
        }
    }

    /** The list's top padding makes room for the header, and the rows scroll under it. */
    @Override
    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
        applyHeaderHeight();
    }

    private void applyHeaderHeight() {
        if (listView != null && headerHeight > 0) {
            listView.setClipToPadding(false);
            listView.setPadding(listView.getPaddingLeft(), headerHeight, listView.getPaddingRight(),
                    listView.getPaddingBottom());
        }
    }

    public void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    @Override
    public void clearContentView() {
        if (adapter != null) {
            // Closes the shown cursor; with adapter and list cleared, ensureAdapter builds and
            // loads anew for the next content view.
            adapter.changeCursor(null);
        }
        adapter = null;
        listView = null;
        super.clearContentView();
    }

    @Override
    public void onDestroy() {
        if (queryTask != null) {
            // The task's cursor then reaches onCancelled and is closed.
            queryTask.cancel(false);
            queryTask = null;
        }
        super.onDestroy();
    }

    /** The ids of the list's tracks, in its order. */
    protected long[] getListTrackIds() {
        Cursor c = adapter != null ? adapter.getCursor() : null;
        if (c == null) {
            return new long[0];
        }
        long[] ids = new long[c.getCount()];
        // moveToPosition returns false past the last row, which ends the loop with every slot of
        // ids filled.
        for (int i = 0; c.moveToPosition(i); i++) {
            ids[i] = c.getLong(0);
        }
        return ids;
    }

    /** Plays the list from the track at position. */
    protected void playTrack(int position) {
        selectedPosition = position;
        long[] ids = getListTrackIds();
        // An out-of-range position, such as -1 from a header row, plays nothing but still sets
        // selectedPosition.
        if (position >= 0 && position < ids.length) {
            SpotifyHelper.playTracks(getActivity(), ids, position);
        }
    }

    private long selectedTrackId() {
        Cursor c = adapter != null ? adapter.getCursor() : null;
        // moveToPosition(-1) returns false, so no selection gives -1.
        return c != null && c.moveToPosition(selectedPosition) ? c.getLong(0) : -1L;
    }

    /* ---------------------------------------------------------------- menu */

    @Override
    public void onMenuPrepared(View menuView, Menu menu, int position) {
        // A header row gives a negative position, and then no items are added.
        if (getActivity() == null || position < 0) {
            return;
        }
        selectedPosition = position;
        menu.add(0, MENU_PLAY, 0, R.string.play_selection);
        menu.add(0, MENU_PLAY_NEXT, 0, R.string.play_next);
        menu.add(0, MENU_ADD_TO_QUEUE, 0, R.string.add_to_queue);
        SubMenu sub = menu.addSubMenu(0, 0, 0, R.string.add_to_playlist);
        SpotifyHelper.populatePlaylistMenu(getActivity(), sub);
        menu.add(0, MENU_DELETE, 0, R.string.delete_item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        long trackId = selectedTrackId();
        // Without a selected track the item goes to the superclass; past this check the adapter
        // and its cursor exist, which the delete case relies on.
        if (trackId < 0 || getActivity() == null) {
            return super.onOptionsItemSelected(item);
        }
        long[] one = new long[]{trackId};
        switch (item.getItemId()) {
            case MENU_PLAY:
                playTrack(selectedPosition);
                return true;
            case MENU_PLAY_NEXT:
                SpotifyHelper.playNext(getActivity(), one, MediaPlaybackService.NEXT);
                return true;
            case MENU_ADD_TO_QUEUE:
                SpotifyHelper.addToQueue(getActivity(), one);
                return true;
            case MENU_PLAYLIST_SELECTED:
                // The chosen playlist's id comes from the item intent's "playlist" extra, and is 0
                // when the extra is absent.
                SpotifyHelper.addToPlaylist(getActivity(), one, item.getIntent().getLongExtra("playlist", 0L));
                return true;
            case MENU_NEW_PLAYLIST: {
                Intent intent = new Intent(getActivity(), CreatePlaylistActivity.class);
                intent.putExtra(CreatePlaylistActivity.EXTRA_PLAYLIST_ITEMS, one);
                startActivity(intent);
                return true;
            }
            case MENU_DELETE: {
                Cursor c = adapter.getCursor();
                // The title falls back to "" when the row can't be read, and the message's wording
                // depends on whether the SD card is removable.
                String title = c != null && c.moveToPosition(selectedPosition) ? c.getString(1) : "";
                Bundle bundle = new Bundle();
                bundle.putString("description", String.format(getString(SdCardUtils.isSdCardRemovable()
                        ? R.string.delete_song_desc : R.string.delete_song_desc_nosdcard), title));
                bundle.putLongArray("items", one);
                Intent intent = new Intent(getActivity(), DeleteTracksActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, MENU_DELETE);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever result code the delete screen returned.
        if (requestCode == MENU_DELETE && adapter != null) {
            loadTracks();
        }
    }

    public static String getTAG() {
        return getTAG(null);
    }

    public static String getTAG(String suffix) {
        // A null suffix gives the bare class name, and "X" gives the class name followed by "X".
        return suffix != null ? TrackBrowserFragment.class.getName() + suffix : TrackBrowserFragment.class.getName();
    }

    /* ---------------------------------------------------------------- adapter */

    /** The rows of the list: title, and artist with the track's length. */
    protected static class TrackListAdapter extends CursorAdapter {

        TrackListAdapter(Context context) {
            super(context, null, 0);
        }

        /** The cursor position of a list position (the list shows every row of the cursor). */
        public int toCursorPosition(int listPosition) {
            // An identity mapping; an override can account for rows the list adds.
            return listPosition;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.fragment_genre_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView line1 = (TextView) view.findViewById(R.id.line1);
            TextView line2 = (TextView) view.findViewById(R.id.line2);
            // Columns are looked up by name rather than by position.
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            line1.setText(title != null ? title : context.getString(R.string.unknown_track_name));
            if (artist == null || MediaStore.UNKNOWN_STRING.equals(artist)) {
                artist = context.getString(R.string.unknown_artist_name);
            }
            // Negative durations clamp to 0; 215000 ms gives 215 seconds and prints as "3:35".
            long seconds = Math.max(duration, 0) / 1000;
            line2.setText(String.format(java.util.Locale.getDefault(), "%s  %d:%02d", artist, seconds / 60, seconds % 60));
        }
    }

    private static class QueryTask extends AsyncTask<Void, Void, Cursor> {
        /**
         * The weak reference lets a finished fragment be collected while the query runs.
         */
        private final WeakReference<TrackBrowserFragment> fragmentRef;
        private final Context context;

        QueryTask(TrackBrowserFragment fragment, Context context) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.context = context;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            TrackBrowserFragment fragment = fragmentRef.get();
            Cursor c = fragment != null ? fragment.runQuery(context) : null;
            if (c != null) {
                // Counting makes the cursor do its work on this background thread rather than at
                // first display.
                c.getCount();
            }
            return c;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            TrackBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onLoadFinished(cursor);
            } else if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
