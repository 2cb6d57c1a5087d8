/*
 * Queries the media store's albums for the artist id in the arguments and reads columns by index:
 * 0 album id, 1 name, 2 song count. A tapped album opens the album page with the artist passed on
 * as well.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.landalor.android.ui.fragment.AlbumDetailFragment;

import app.ui.R;
import app.ui.SpotifyHelper;

/**
 * The albums of one artist of the device's music (arguments "artist", its id, and
 * "artist_string", its name); a tap opens the album.
 */
public class ArtistAlbumBrowserFragment extends LibraryBrowserFragment {

    /**
     * Any failure gives -1: no arguments, a missing value or text that is not a number. "12" gives
     * 12, "abc" gives -1.
     */
    private long artistId() {
        try {
            return Long.parseLong(getArguments().getString("artist"));
        } catch (Exception e) {
            return -1L;
        }
    }

    @Override
    protected Cursor queryRows(Context context) {
        // artistId() runs on the loading thread each time the rows are read.
        return SpotifyHelper.query(context, MediaStore.Audio.Artists.Albums.getContentUri("external", artistId()),
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                null, null, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
    }

    @Override
    public String getActionBarTitle() {
        // Without arguments or a name, the base title is used.
        String name = getArguments() != null ? getArguments().getString("artist_string") : null;
        return name != null ? name : super.getActionBarTitle();
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        String album = cursor.getString(1);
        holder.line1.setText(album == null || MediaStore.UNKNOWN_STRING.equals(album)
                ? getString(R.string.unknown_album_name) : album);
        // The second line is the song count from column 2.
        holder.line2.setText(SpotifyHelper.formatSubtitle(getActivity(), cursor.getInt(2)));
    }

    @Override
    protected void onRowClicked(Cursor cursor, int position) {
        Bundle args = new Bundle();
        args.putString("album", String.valueOf(cursor.getLong(0)));
        args.putString("album_string", cursor.getString(1));
        // Copied from this fragment's arguments, which must exist here.
        args.putString("artist", getArguments().getString("artist"));
        args.putString("artist_string", getArguments().getString("artist_string"));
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
        return ArtistAlbumBrowserFragment.class.getName();
    }
}
