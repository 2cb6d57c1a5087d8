/*
 * Wraps one album row from the media store as a value that can be parcelled and sorted by title. A
 * cursor queried with PROJECTION fills it by column position. The Parcel path restores the same
 * five fields in the order they were written, and compareTo orders albums by the media-store key
 * of their titles.
 */
package com.landalor.android.model.mymusic;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;

import app.ui.AbstractContentBase;

public class AlbumEntry extends AbstractContentBase implements Parcelable, Comparable {

    /**
     * Column order is a contract: the Cursor constructor reads indices 0 to 4 by position, so
     * reordering this array shifts every field.
     */
    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            AlbumColumns.ALBUM,
            AlbumColumns.ARTIST,
            AlbumColumns.FIRST_YEAR,
            AlbumColumns.LAST_YEAR
    };

    public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {

        public AlbumEntry createFromParcel(Parcel source) {
            return new AlbumEntry(source);
        }

        public AlbumEntry[] newArrayOf(int size) {
            return new AlbumEntry[size];
        }

        @Override
        public AlbumEntry[] newArray(int size) {
            return newArrayOf(size);
        }

    };

    private long albumId;

    private String albumTitle;

    private String artist;

    private String minYear;

    private String maxYear;

    private AlbumEntry() {
        super();
        initFields();
    }

    public AlbumEntry(Cursor cursor) {
        this();
        albumId = cursor.getLong(0);
        albumTitle = cursor.getString(1);
        artist = cursor.getString(2);
        // Both years are read as ints and kept as decimal strings, so 1999 becomes "1999".
        minYear = String.valueOf(cursor.getInt(3));
        maxYear = String.valueOf(cursor.getInt(4));
    }

    protected AlbumEntry(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void initFields() {
        // -1 and null mark unset values until the cursor or parcel fills them.
        albumId = -1;
        albumTitle = null;
        artist = null;
        minYear = null;
        maxYear = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getMinYear() {
        return minYear;
    }

    public String getMaxYear() {
        return maxYear;
    }

    @Override
    public int compareTo(Object obj) {
        // Any argument that is not an AlbumEntry returns -1.
        if (!(obj instanceof AlbumEntry)) {
            return -1;
        }
        try {
            // Compares MediaStore.Audio.keyFor keys rather than the raw titles. If building or
            // comparing the keys throws, the stack trace is printed and the pair counts as equal
            // (0).
            return MediaStore.Audio.keyFor(getAlbumTitle())
                    .compareTo(MediaStore.Audio.keyFor(
                            ((AlbumEntry) obj).getAlbumTitle()));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly: one long, then four strings.
        dest.writeLong(albumId);
        dest.writeString(albumTitle);
        dest.writeString(artist);
        dest.writeString(minYear);
        dest.writeString(maxYear);
    }

    public void readFromParcel(Parcel source) {
        albumId = source.readLong();
        albumTitle = source.readString();
        artist = source.readString();
        minYear = source.readString();
        maxYear = source.readString();
    }

}
