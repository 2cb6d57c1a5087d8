/*
 * Wraps a playlist's id and name and orders playlists by the media-store key of their names. An
 * entry can come from a media-store cursor, be built directly from an id and a name, or be
 * restored from a Parcel. Both parcel methods handle the fields in the same order, a long followed
 * by a string.
 */
package com.landalor.android.model.mymusic;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.PlaylistsColumns;

import app.ui.AbstractContentBase;
import app.ui.AppLogger;

public class PlaylistEntry extends AbstractContentBase implements Parcelable, Comparable {

    private static final String TAG = "PlaylistEntry";

    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            PlaylistsColumns.NAME
    };

    public static final Creator<PlaylistEntry> CREATOR = new Creator<PlaylistEntry>() {

        @Override
        public PlaylistEntry createFromParcel(Parcel source) {
            return new PlaylistEntry(source);
        }

        public PlaylistEntry[] newArrayOf(int size) {
            return new PlaylistEntry[size];
        }

        @Override
        public PlaylistEntry[] newArray(int size) {
            return newArrayOf(size);
        }
    };

    private long playlistId;

    private String playlistName;

    private PlaylistEntry() {
        super();
        initFields();
    }

    /**
     * Sets the fields directly without a cursor; the int id widens to the long field.
     */
    public PlaylistEntry(int id, String name) {
        super();
        initFields();
        playlistId = id;
        playlistName = name;
    }

    public PlaylistEntry(Cursor cursor) {
        this();
        // Indices 0 and 1 follow PROJECTION, so the cursor must have been queried with it.
        playlistId = cursor.getLong(0);
        playlistName = cursor.getString(1);
    }

    protected PlaylistEntry(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void initFields() {
        // -1 and null stand for unset values until a constructor fills them.
        playlistId = -1;
        playlistName = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public long getPlaylistId() {
        return this.playlistId;
    }

    @Override
    public int compareTo(Object obj) {
        // Anything that is not a PlaylistEntry returns -1, as does any exception from building or
        // comparing the keys; that exception is logged under TAG.
        if (!(obj instanceof PlaylistEntry)) {
            return -1;
        }
        try {
            return MediaStore.Audio.keyFor(playlistName).compareTo(
                    MediaStore.Audio.keyFor(((PlaylistEntry) obj).getPlaylistName()));
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Error in comparing to object", e);
            return -1;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with readFromParcel: the id as a long, then the name.
        dest.writeLong(this.playlistId);
        dest.writeString(this.playlistName);
    }

    public void readFromParcel(Parcel source) {
        this.playlistId = source.readLong();
        this.playlistName = source.readString();
    }
}
