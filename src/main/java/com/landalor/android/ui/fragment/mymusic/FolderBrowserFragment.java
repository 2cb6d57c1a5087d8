/*
 * Builds its rows in memory as a MatrixCursor from the folder tree FolderService holds: for the
 * node in current, an up row when below the root, then child folders, then tracks. rowItems keeps
 * the object behind each row in the same order, so a position leads back to its folder or track.
 * current is changed on the main thread by taps and back and read on the loading thread in
 * queryRows; a broadcast from FolderService when the tree is built resets it to the root.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.ui.FolderService;
import app.ui.FolderTree;
import app.ui.R;
import app.ui.SpotifyHelper;
import app.ui.TreeNode;

/**
 * My Music by folder: the folders of the device's music (FolderService builds the tree) with the
 * tracks in them. A folder opens on a tap, ".." goes back up; a track plays its folder from it.
 */
public class FolderBrowserFragment extends LibraryBrowserFragment {

    /**
     * Values of the cursor's kind column, which bindRow uses to choose the second line.
     */
    private static final int KIND_UP = 0;
    private static final int KIND_FOLDER = 1;
    private static final int KIND_TRACK = 2;

    /**
     * The folder shown; null stands for the root, and queryRows replaces null with the root node.
     */
    private volatile TreeNode current;
    /**
     * Guarded by its own lock, as the loading thread fills it and the main thread reads it.
     */
    private final List<Object> rowItems = new ArrayList<>();

    private final BroadcastReceiver treeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            current = null;
            // A missing status counts as 404, so only an explicit 200 reloads; any other status
            // shows the empty state if a view exists.
            if (intent.getIntExtra(FolderService.EXTRA_STATUS, 404) == 200) {
                reload();
            } else if (hasContentView()) {
                onEmptyState();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the activity and removed in onDestroy.
        getActivity().registerReceiver(treeReceiver, new IntentFilter(FolderService.ACTION_SEARCH_RESULT));
        // The tree is built only when none exists yet.
        if (FolderService.getFolderTree() == null) {
            FolderService.start(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored.
        try {
            getActivity().unregisterReceiver(treeReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected Cursor queryRows(Context context) {
        FolderTree tree = FolderService.getFolderTree();
        if (tree == null) {
            // No tree yet: null rows make the base class show the empty state until the broadcast
            // reloads.
            return null;
        }
        // current is read once so that a change during the build can be spotted below.
        TreeNode requested = current;
        TreeNode node = requested != null ? requested : tree.getRoot();
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "name", "kind", "count"});
        List<Object> items = new ArrayList<>();
        int index = 0;
        // Row ids count up from 0: below the root, a folder with 2 subfolders and 3 tracks gives
        // ".." at 0, folders at 1 and 2, tracks at 3 to 5.
        if (node != tree.getRoot() && node.getParent() != null) {
            rows.addRow(new Object[]{index++, "..", KIND_UP, 0});
            items.add(node.getParent());
        }
        for (TreeNode child : node.getChildren()) {
            rows.addRow(new Object[]{index++, child.getName(), KIND_FOLDER, child.getTrackCount()});
            items.add(child);
        }
        for (TrackEntry track : node.getTracks()) {
            rows.addRow(new Object[]{index++, track.getTitle(), KIND_TRACK, 0});
            items.add(track);
        }
        synchronized (rowItems) {
            // Items are stored only if no tap or back changed current meanwhile; a null current
            // then becomes the root node.
            if (current == requested) {
                rowItems.clear();
                rowItems.addAll(items);
                current = node;
            }
        }
        return rows;
    }

    private Object itemAt(int position) {
        synchronized (rowItems) {
            // Positions outside the stored items give null.
            return position >= 0 && position < rowItems.size() ? rowItems.get(position) : null;
        }
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        holder.line1.setText(cursor.getString(1));
        int kind = cursor.getInt(2);
        if (kind == KIND_FOLDER) {
            holder.line2.setText(SpotifyHelper.formatSubtitle(getActivity(), cursor.getInt(3)));
        } else if (kind == KIND_TRACK) {
            // Relies on rowItems being in the cursor's row order; a missing artist shows the
            // unknown text.
            Object item = itemAt(cursor.getPosition());
            String artist = item instanceof TrackEntry ? ((TrackEntry) item).getArtist() : null;
            holder.line2.setText(artist != null ? artist : getString(R.string.unknown_artist_name));
        } else {
            holder.line2.setText("");
        }
    }

    @Override
    protected void onRowClicked(Cursor cursor, int position) {
        Object item = itemAt(position);
        // A folder row and the up row both hold a TreeNode, so either becomes the shown folder.
        if (item instanceof TreeNode) {
            current = (TreeNode) item;
            reload();
        } else if (item instanceof TrackEntry && current != null) {
            // Plays every track of the shown folder, starting at the tapped one; it is found by
            // identity, and start stays 0 if it is not found.
            List<TrackEntry> tracks = current.getTracks();
            long[] ids = new long[tracks.size()];
            int start = 0;
            for (int i = 0; i < ids.length; i++) {
                ids[i] = tracks.get(i).getTrackId();
                if (tracks.get(i) == item) {
                    start = i;
                }
            }
            SpotifyHelper.playTracks(getActivity(), ids, start);
        }
    }

    @Override
    protected long[] getTrackIds(Context context, Cursor cursor) {
        Object item = itemAt(cursor.getPosition());
        // A folder row, including the up row, stands for all of its tracks, a track row for
        // itself, anything else for none.
        if (item instanceof TreeNode) {
            return ((TreeNode) item).getTrackIds();
        }
        if (item instanceof TrackEntry) {
            return new long[]{((TrackEntry) item).getTrackId()};
        }
        return new long[0];
    }

    /** Back goes up one folder (MyMusicFragment asks while this page shows); at the top it is not taken. */
    @Override
    public boolean onBackPressed() {
        FolderTree tree = FolderService.getFolderTree();
        // Not taken at the top, with no tree, or while current is null, which it is before the
        // first load and after a rebuild broadcast.
        if (current == null || tree == null || current == tree.getRoot() || current.getParent() == null) {
            return false;
        }
        current = current.getParent();
        reload();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tracks may have been deleted or hidden: the tree is built again.
        FolderService.start(getActivity());
    }

    public static String getTAG() {
        return FolderBrowserFragment.class.getName();
    }
}
