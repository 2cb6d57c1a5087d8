/*
 * Lists every music track on the device through the base browser's hooks: queryRows supplies the
 * cursor, bindRow fills each row from it, and onRowClicked turns the whole list into the play
 * queue.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import app.ui.R;
import app.ui.SpotifyHelper;

/** My Music's songs: all of the device's music by title; a tap plays them from there. */
public class TrackBrowserFragmentV2 extends LibraryBrowserFragment {

    @Override
    protected Cursor queryRows(Context context) {
        // Empty titles and non-music files are left out, and rows are sorted by title key. The
        // projection order _ID, TITLE, ARTIST, ALBUM fixes the column indexes 0, 1 and 2 read
        // below.
        return SpotifyHelper.query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM},
                MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
                null, MediaStore.Audio.Media.TITLE_KEY);
    }

    @Override
    protected void bindRow(RowHolder holder, Cursor cursor) {
        String title = cursor.getString(1);
        String artist = cursor.getString(2);
        holder.line1.setText(title == null ? getString(R.string.unknown_track_name) : title);
        // A null artist, or the media store's unknown marker, shows the localized unknown-artist
        // text.
        holder.line2.setText(artist == null || MediaStore.UNKNOWN_STRING.equals(artist)
                ? getString(R.string.unknown_artist_name) : artist);
    }

    @Override
    protected void onRowClicked(Cursor cursor, int position) {
        // Collects the id of every row in cursor order, so the queue is the full list and the
        // tapped position picks the starting track. The loop stops once moveToPosition fails,
        // after getCount rows.
        long[] ids = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToPosition(i); i++) {
            ids[i] = cursor.getLong(0);
        }
        SpotifyHelper.playTracks(getActivity(), ids, position);
    }

    @Override
    protected long[] getTrackIds(Context context, Cursor cursor) {
        // Only the current row's id is returned.
        return new long[]{cursor.getLong(0)};
    }

    @Override
    protected int getEmptyText() {
        return R.string.msg_null_song;
    }

    public static String getTAG() {
        return TrackBrowserFragmentV2.class.getName();
    }
}
