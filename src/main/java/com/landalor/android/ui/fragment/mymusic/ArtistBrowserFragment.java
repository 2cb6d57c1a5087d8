/*
 * Queries the media store's artists and reads columns by index: 0 artist id, 1 name, 2 album
 * count, 3 song count. A tapped artist opens ArtistAlbumBrowserFragment with its id and name.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import app.ui.R;
import app.ui.SpotifyHelper;

/** My Music's artists: each artist with its album and song counts; a tap lists its albums. */
public class ArtistBrowserFragment extends LibraryBrowserFragment {

    @Override
    protected Cursor queryRows(Context context) {
        return SpotifyHelper.query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                null, null, MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        String artist = cursor.getString(1);
        // A null name or the media store's unknown marker counts as unknown, and the flag also
        // goes to the count formatting.
        boolean unknown = artist == null || MediaStore.UNKNOWN_STRING.equals(artist);
        holder.line1.setText(unknown ? getString(R.string.unknown_artist_name) : artist);
        holder.line2.setText(SpotifyHelper.formatArtistCounts(getActivity(), cursor.getInt(2), cursor.getInt(3), unknown));
    }

    @Override
    protected void onRowClicked(Cursor cursor, int position) {
        Bundle args = new Bundle();
        // The id goes as a string under "artist", which ArtistAlbumBrowserFragment parses back
        // into a number.
        args.putString("artist", String.valueOf(cursor.getLong(0)));
        args.putString("artist_string", cursor.getString(1));
        getHostActivity().switchContent(ArtistAlbumBrowserFragment.class, args);
    }

    @Override
    protected long[] getTrackIds(Context context, Cursor cursor) {
        // Every track of the artist whose id is in column 0.
        return SpotifyHelper.getArtistTrackIds(context, cursor.getLong(0));
    }

    public static String getTAG() {
        return ArtistBrowserFragment.class.getName();
    }
}
