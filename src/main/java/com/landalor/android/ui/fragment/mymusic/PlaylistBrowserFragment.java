/*
 * Builds My Music's playlist rows: one fixed "recently added" row with id -1, then the device's
 * named playlists sorted by name. A tap opens the chosen row in AlbumDetailFragment. Both the tap
 * handler and the track-id lookup turn the -1 id into the recently-added list and any other id
 * into that playlist.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.landalor.android.ui.fragment.AlbumDetailFragment;

import app.ui.R;
import app.ui.SpotifyHelper;

/**
 * My Music's playlists: "recently added" first, then the playlists of the device's music; a tap
 * opens the playlist. The tab's button creates a playlist.
 */
public class PlaylistBrowserFragment extends LibraryBrowserFragment {

    /** The _id of the "recently added" row. */
    static final long RECENTLY_ADDED = -1L;

    @Override
    protected Cursor queryRows(Context context) {
        // Column 0 holds the id and column 1 the name, so queryRows, bindRow and onRowClicked read
        // fixed and stored rows the same way.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "name"});
        rows.addRow(new Object[]{RECENTLY_ADDED, context.getString(R.string.recentlyadded_title)});
        // Playlists with an empty name are left out, and the rest come sorted by name.
        Cursor c = SpotifyHelper.query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
        // A null cursor leaves only the recently-added row in the list.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    rows.addRow(new Object[]{c.getLong(0), c.getString(1)});
                }
            } finally {
                // The stored rows are copied into the MatrixCursor, so the query cursor can be
                // closed here, even when reading a row throws.
                c.close();
            }
        }
        return rows;
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        holder.line1.setText(cursor.getString(1));
        holder.line2.setText(getString(R.string.playlist));
    }

    @Override
    protected void onRowClicked(Cursor cursor, int position) {
        long id = cursor.getLong(0);
        Bundle args = new Bundle();
        // The detail screen takes "recentlyadded" for the fixed row and the numeric id as text for
        // the others; id 42 becomes "42".
        args.putString("playlist", id == RECENTLY_ADDED ? "recentlyadded" : String.valueOf(id));
        args.putString("playlist_string", cursor.getString(1));
        getHostActivity().switchContent(AlbumDetailFragment.class, args);
    }

    @Override
    protected long[] getTrackIds(Context context, Cursor cursor) {
        long id = cursor.getLong(0);
        // The same split as onRowClicked: -1 gives the recently added tracks, and any other id
        // gives that playlist's members.
        return id == RECENTLY_ADDED ? SpotifyHelper.getRecentlyAddedIds(context)
                : SpotifyHelper.getPlaylistTrackIds(context, id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A playlist made or renamed meanwhile shows up.
        if (hasContentView()) {
            reload();
        }
    }

    public static String getTAG() {
        return PlaylistBrowserFragment.class.getName();
    }
}
