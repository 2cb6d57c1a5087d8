package com.landalor.android.ui.fragment.mymusic;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.landalor.android.ui.fragment.AlbumDetailFragment;

import app.ui.R;
import app.ui.SpotifyHelper;

/** My Music's albums: each album with its artist; a tap opens the album. */
public class AlbumBrowserFragment extends LibraryBrowserFragment {

    @Override
    protected Cursor queryRows(Context context) {
        return SpotifyHelper.query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                null, null, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        String album = cursor.getString(1);
        String artist = cursor.getString(2);
        holder.line1.setText(album == null || MediaStore.UNKNOWN_STRING.equals(album)
                ? getString(R.string.unknown_album_name) : album);
        holder.line2.setText(artist == null || MediaStore.UNKNOWN_STRING.equals(artist)
                ? getString(R.string.unknown_artist_name) : artist);
    }

    @Override
    protected void onRowClicked(Cursor cursor, int position) {
        Bundle args = new Bundle();
        args.putString("album", String.valueOf(cursor.getLong(0)));
        args.putString("album_string", cursor.getString(1));
        getHostActivity().switchContent(AlbumDetailFragment.class, args);
    }

    @Override
    protected long[] getTrackIds(Context context, Cursor cursor) {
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
