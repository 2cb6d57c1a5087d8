/*
 * reload starts a LoadTask that calls queryRows on a worker thread with the application context,
 * and onRowsLoaded takes the cursor on the main thread, swaps it into cursor and shows the rows or
 * the empty text. RowAdapter reads that cursor directly, moving it to each position before bindRow
 * or onRowClicked, so subclasses read columns at the current row. A row's menu stores its
 * position; a chosen item moves the cursor there and asks getTrackIds for the tracks. The fragment
 * closes each cursor it receives when replaced, on destroy, or when the result arrives too late.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.AppLogger;
import app.ui.CreatePlaylistActivity;
import app.ui.R;
import app.ui.SpotifyHelper;

/**
 * A tab of My Music over the device's music library: a list of rows (albums, artists,
 * playlists, folders or tracks) read from the media store off the main thread. A row opens on a
 * tap; its menu plays its tracks, plays them next, queues them or adds them to a playlist.
 */
public abstract class LibraryBrowserFragment extends MXMFragment {

    /**
     * Item ids answered by onOptionsItemSelected; MENU_ADD_TO_PLAYLIST is the submenu's own id.
     */
    static final int MENU_PLAY = 4;
    static final int MENU_PLAY_NEXT = 15;
    static final int MENU_ADD_TO_QUEUE = 14;
    static final int MENU_ADD_TO_PLAYLIST = 0;
    static final int MENU_PLAYLIST_SELECTED = 2;
    static final int MENU_NEW_PLAYLIST = 3;

    protected RecyclerView recyclerView;
    protected RowAdapter adapter;
    /**
     * The rows shown, owned by this fragment; null before the first load.
     */
    protected Cursor cursor;
    /**
     * Row of the last prepared menu; -1 until one is prepared.
     */
    private int selectedPosition = -1;
    /**
     * The load in flight; null when none is running.
     */
    private LoadTask loadTask;

    /** The rows of the tab, read on a worker thread; null when the library cannot be read. */
    protected abstract Cursor queryRows(Context context);

    /** Shows the row at the cursor's position. */
    protected abstract void bindRow(RowHolder holder, Cursor cursor);

    /** The row at the cursor's position was tapped. */
    protected abstract void onRowClicked(Cursor cursor, int position);

    /** The tracks the row at the cursor's position stands for. */
    protected abstract long[] getTrackIds(Context context, Cursor cursor);

    /** Text shown when the tab has no rows. */
    protected int getEmptyText() {
        // Subclasses override this for their own text.
        return R.string.empty_album;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder()
                .withLayout(R.layout.fragment_genre_list)
                .withLoaderVisible(true)
                .withGeneralError()
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        // A new adapter each time the view is made; it reads the same cursor field, so already
        // loaded rows show at once.
        recyclerView = (RecyclerView) getContentView().findViewById(R.id.mxm_fragment_content);
        adapter = new RowAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, once the activity exists.
        reload();
    }

    @Override
    public void retryLoad() {
        super.retryLoad();
        reload();
    }

    /** Reads the rows again (after the library changed). */
    public void reload() {
        // Ignored once detached.
        if (getActivity() == null) {
            return;
        }
        if (loadTask != null) {
            // cancel(false) lets a running query finish, but then onCancelled, not onPostExecute,
            // gets its cursor and closes it, so only the newest load reaches onRowsLoaded.
            loadTask.cancel(false);
        }
        if (cursor == null) {
            // The loader shows only while nothing has been loaded; on later reloads the old rows
            // stay until the new ones arrive.
            showLoader();
        }
        // The application context keeps the worker from holding the activity.
        loadTask = new LoadTask(this, getActivity().getApplicationContext());
        loadTask.execute();
    }

    void onRowsLoaded(Cursor rows) {
        loadTask = null;
        // Without a view the rows are not shown, so they are closed here.
        if (!hasContentView()) {
            if (rows != null) {
                rows.close();
            }
            return;
        }
        Cursor old = cursor;
        // The field is swapped before notifying, so the adapter rebinds from the new rows; the old
        // cursor is closed only if it is a different object.
        cursor = rows;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (old != null && old != rows) {
            old.close();
        }
        // null or zero rows show the empty text.
        if (rows == null || rows.getCount() == 0) {
            onEmptyState();
        } else {
            showContent();
        }
    }

    @Override
    public void onEmptyState() {
        showGeneralErrorRes(getEmptyText());
    }

    @Override
    public void clearContentView() {
        // Detaching and nulling the adapter makes onRowsLoaded skip the notify until the view is
        // made again.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        adapter = null;
        super.clearContentView();
    }

    @Override
    public void onDestroy() {
        // A pending load is cancelled, so its cursor is closed in onCancelled, and the current
        // rows are closed.
        if (loadTask != null) {
            loadTask.cancel(false);
            loadTask = null;
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroy();
    }

    /** Shuffles all of the device's music. */
    public void shufflePlay() {
        if (getActivity() == null) {
            return;
        }
        // Runs on the calling thread: all songs flagged as music, by id, ordered by title key.
        Cursor all = SpotifyHelper.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.IS_MUSIC + "=1", null,
                MediaStore.Audio.Media.TITLE_KEY);
        if (all != null) {
            SpotifyHelper.shuffleAll(getActivity(), all);
        }
    }

    /* ------------------------------------------------------------------ menu */

    @Override
    public void onMenuPrepared(View menuView, Menu menu, int position) {
        // Negative positions prepare no menu.
        if (getActivity() == null || position < 0) {
            return;
        }
        // Kept for onOptionsItemSelected, which gets only the menu item.
        selectedPosition = position;
        menu.add(0, MENU_PLAY, 0, R.string.play_selection);
        menu.add(0, MENU_PLAY_NEXT, 0, R.string.play_next);
        menu.add(0, MENU_ADD_TO_QUEUE, 0, R.string.add_to_queue);
        SubMenu sub = menu.addSubMenu(0, MENU_ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
        SpotifyHelper.populatePlaylistMenu(getActivity(), sub);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Falls to the base class when there is no chosen row, no rows, no activity, or the chosen
        // position is no longer in the cursor, for example after a reload with fewer rows.
        if (selectedPosition < 0 || cursor == null || getActivity() == null
                || !cursor.moveToPosition(selectedPosition)) {
            return super.onOptionsItemSelected(item);
        }
        Context context = getActivity();
        switch (item.getItemId()) {
            case MENU_PLAY:
                // Plays from the first of the row's tracks.
                SpotifyHelper.playTracks(context, getTrackIds(context, cursor), 0);
                return true;
            case MENU_PLAY_NEXT:
                SpotifyHelper.playNext(context, getTrackIds(context, cursor), MediaPlaybackService.NEXT);
                return true;
            case MENU_ADD_TO_QUEUE:
                SpotifyHelper.addToQueue(context, getTrackIds(context, cursor));
                return true;
            case MENU_PLAYLIST_SELECTED:
                SpotifyHelper.addToPlaylist(context, getTrackIds(context, cursor),
                        item.getIntent().getLongExtra("playlist", 0L));
                return true;
            case MENU_NEW_PLAYLIST: {
                Intent intent = new Intent(context, CreatePlaylistActivity.class);
                // The new-playlist screen gets the row's track ids.
                intent.putExtra(CreatePlaylistActivity.EXTRA_PLAYLIST_ITEMS, getTrackIds(context, cursor));
                startActivity(intent);
                return true;
            }
            case MENU_ADD_TO_PLAYLIST:
                // The submenu header does nothing here; false leaves it to normal menu processing.
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* ------------------------------------------------------------------ rows */

    /** One row: two lines of text and the menu button. */
    public static class RowHolder extends RecyclerView.ViewHolder {
        /**
         * menu may be null when the row layout has no menu button; the listeners below check for
         * that.
         */
        public final TextView line1;
        public final TextView line2;
        public final ImageView menu;

        RowHolder(View view) {
            super(view);
            line1 = (TextView) view.findViewById(R.id.line1);
            line2 = (TextView) view.findViewById(R.id.line2);
            menu = (ImageView) view.findViewById(R.id.content_menu_img);
        }
    }

    protected class RowAdapter extends RecyclerView.Adapter<RowHolder> {

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_genre_list_item, parent, false);
            final RowHolder holder = new RowHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is -1 while the rows are being changed; such taps and
                    // positions the cursor cannot reach are ignored.
                    int position = holder.getAdapterPosition();
                    if (cursor != null && position >= 0 && cursor.moveToPosition(position)) {
                        // Errors from the subclass are logged rather than thrown out of the click.
                        try {
                            onRowClicked(cursor, position);
                        } catch (Exception e) {
                            AppLogger.errorWithThrowable("LibraryBrowserFragment", e.getMessage(), e);
                        }
                    }
                }
            });
            View.OnClickListener menuListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position may be -1 here; onMenuPrepared ignores negative positions.
                    showPopupMenuAt(holder.menu, holder.getAdapterPosition());
                }
            };
            if (holder.menu != null) {
                holder.menu.setOnClickListener(menuListener);
            }
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The popup anchors to the menu button when there is one, else to the row;
                    // returning true consumes the long press.
                    showPopupMenuAt(holder.menu != null ? holder.menu : v, holder.getAdapterPosition());
                    return true;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // A position the cursor cannot reach leaves the row as it was.
            if (cursor != null && cursor.moveToPosition(position)) {
                bindRow(holder, cursor);
            }
        }

        @Override
        public int getItemCount() {
            // A closed cursor counts as empty, so the list never reads from it.
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }
    }

    private static class LoadTask extends AsyncTask<Void, Void, Cursor> {
        /**
         * A weak reference, so a running query does not keep a fragment that was left alive.
         */
        private final java.lang.ref.WeakReference<LibraryBrowserFragment> fragmentRef;
        private final Context context;

        LoadTask(LibraryBrowserFragment fragment, Context context) {
            this.fragmentRef = new java.lang.ref.WeakReference<>(fragment);
            this.context = context;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            LibraryBrowserFragment fragment = fragmentRef.get();
            // Fragment already collected: nothing to read.
            if (fragment == null) {
                return null;
            }
            Cursor c = fragment.queryRows(context);
            if (c != null) {
                // For a database cursor, counting runs the query here on the worker, not later on
                // the main thread.
                c.getCount();
            }
            return c;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            LibraryBrowserFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Without a fragment the cursor has no owner and is closed.
                fragment.onRowsLoaded(result);
            } else if (result != null) {
                result.close();
            }
        }

        @Override
        protected void onCancelled(Cursor result) {
            // Cancelled loads close their own cursor.
            if (result != null) {
                result.close();
            }
        }
    }
}
