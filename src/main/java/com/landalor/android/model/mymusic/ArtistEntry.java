/*
 * Wraps one artist row from the media store, with its album and track counts, as a parcelable
 * value that sorts by artist name. The cursor constructor reads columns by their position in
 * PROJECTION. The parcel creator sets the fields directly, in the order writeToParcel writes them.
 * The count getters don't return the stored values directly; they pass them to BlacklistManager
 * together with the artist id.
 */
package com.landalor.android.model.mymusic;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.ArtistColumns;

import app.ui.AbstractContentBase;
import app.ui.BlacklistManager;
import app.ui.AppLogger;

public class ArtistEntry extends AbstractContentBase implements Parcelable, Comparable {

    private static final String TAG = "ArtistEntry";

    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            ArtistColumns.ARTIST,
            ArtistColumns.NUMBER_OF_ALBUMS,
            ArtistColumns.NUMBER_OF_TRACKS
    };

    // Builds ArtistEntry instances from the parcel
    public static final Creator<ArtistEntry> CREATOR = new Creator<ArtistEntry>() {

        @Override
        public ArtistEntry createFromParcel(Parcel source) {
            // Uses the private no-arg constructor so the defaults are set, then reads a long, a
            // string, an int and an int to mirror writeToParcel; changing either side alone
            // corrupts every field after the change.
            ArtistEntry entry = new ArtistEntry();
            entry.artistId = source.readLong();
            entry.artistName = source.readString();
            entry.albumCount = source.readInt();
            entry.trackCount = source.readInt();
            return entry;
        }

        @Override
        public ArtistEntry[] newArray(int size) {
            return new ArtistEntry[size];
        }
    };

    private long artistId;

    private String artistName;

    private int albumCount;

    private int trackCount;

    private ArtistEntry() {
        super();
        initFields();
    }

    public ArtistEntry(Cursor cursor) {
        this();
        artistId = cursor.getLong(0);
        artistName = cursor.getString(1);
        albumCount = cursor.getInt(2);
        trackCount = cursor.getInt(3);
    }

    private void initFields() {
        artistId = -1;
        artistName = null;
        albumCount = 0;
        trackCount = 0;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    /**
     * The id is narrowed to int for this call, which keeps only its low 32 bits. The album count
     * read from the cursor is passed alongside, and callers see whatever the manager returns.
     */
    public int getAlbumCount(Context context) {
        return BlacklistManager.getInstance(context).getArtistAlbumCount(
                (int) this.artistId,
                this.albumCount
                );
    }

    public int getTrackCount(Context context) {
        // Same delegation as getAlbumCount, passing the track count read from the cursor instead.
        return BlacklistManager.getInstance(context).getArtistTrackCount(
                (int) this.artistId,
                this.trackCount
                );
    }

    @Override
    public int compareTo(Object obj) {
        // Orders by MediaStore.Audio.keyFor of the names. A non-artist argument returns -1, and so
        // does any exception while building or comparing the keys; the exception is also logged.
        if (!(obj instanceof ArtistEntry)) {
            return -1;
        }
        try {
            return MediaStore.Audio.keyFor(getArtistName())
                    .compareTo(MediaStore.Audio.keyFor(
                                    ((ArtistEntry) obj).getArtistName()));
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Error in comparing to object", e);
            return -1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (long, string, int, int) is what CREATOR reads back, field for field.
        dest.writeLong(artistId);
        dest.writeString(artistName);
        dest.writeInt(albumCount);
        dest.writeInt(trackCount);
    }

}
