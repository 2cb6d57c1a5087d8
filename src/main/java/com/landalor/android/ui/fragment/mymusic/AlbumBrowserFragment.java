/*
 * Lists the device's albums from the media store through LibraryBrowserFragment, which loads the
 * rows and calls bindRow, onRowClicked and getTrackIds with the cursor moved to a row. The
 * cursor's columns are read by index: 0 album id, 1 album name, 2 artist. A local broadcast that
 * the blacklist update finished reloads the list for as long as the fragment lives.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.landalor.android.ui.fragment.AlbumDetailFragment;

import app.ui.R;
import app.ui.SpotifyHelper;

/** My Music's albums: each album with its artist; a tap opens the album. */
public class AlbumBrowserFragment extends LibraryBrowserFragment {

    /** Reads the albums again when the blacklist changed (an album hidden or shown again). */
    private final BroadcastReceiver blacklistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so updates are heard even while the
        // view is gone; reload itself does nothing without an activity.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(blacklistReceiver,
                new IntentFilter("BlacklistManager.ACTION_BLACKLIST_UPDATE_FINISHED"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blacklistReceiver);
        super.onDestroy();
    }

    @Override
    protected Cursor queryRows(Context context) {
        // The projection's order fixes the column indexes read below.
        return SpotifyHelper.query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                null, null, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        String album = cursor.getString(1);
        String artist = cursor.getString(2);
        // A null name or the media store's unknown marker shows the localized unknown text; the
        // artist line follows the same rule.
        holder.line1.setText(album == null || MediaStore.UNKNOWN_STRING.equals(album)
                ? getString(R.string.unknown_album_name) : album);
        holder.line2.setText(artist == null || MediaStore.UNKNOWN_STRING.equals(artist)
                ? getString(R.string.unknown_artist_name) : artist);
    }

    @Override
    protected void onRowClicked(Cursor cursor, int position) {
        Bundle args = new Bundle();
        // The album id is passed on as a string.
        args.putString("album", String.valueOf(cursor.getLong(0)));
        args.putString("album_string", cursor.getString(1));
        getHostActivity().switchContent(AlbumDetailFragment.class, args);
    }

    @Override
    protected long[] getTrackIds(Context context, Cursor cursor) {
        // All tracks of the row's album, found by the id in column 0.
        return SpotifyHelper.getAlbumTrackIds(context, cursor.getLong(0));
    }

    @Override
    protected int getEmptyText() {
        return R.string.error_empty_albums;
    }

    public static String getTAG() {
        return AlbumBrowserFragment.class.getName();
    }
}
