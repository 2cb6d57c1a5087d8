/*
 * Wraps one audio track row from the media store as a parcelable value ordered by title. The row
 * holds the id, title, file path, album, artist, artist id and duration. The cursor constructor
 * maps columns by their position in PROJECTION, and the Parcel constructor restores the same seven
 * fields in the order writeToParcel writes them. isSavedTrack ties a track to the lyrics cache
 * through its media-store id.
 */
package com.landalor.android.model.mymusic;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import app.ui.AbstractContentBase;
import app.ui.LyricsCacheManager;
import app.ui.AppLogger;

public class TrackEntryV2 extends AbstractContentBase implements Parcelable, Comparable {

    private static final String TAG = "ArtistEntry";

    /**
     * Order matters: the Cursor constructor reads indices 0 to 6 by position, so the artist id
     * must stay sixth and the duration seventh.
     */
    public static final String[] PROJECTION = new String[] {
            BaseColumns._ID,
            AudioColumns.TITLE,
            AudioColumns.DATA,
            AudioColumns.ALBUM,
            AudioColumns.ARTIST,
            AudioColumns.ARTIST_ID,
            AudioColumns.DURATION
    };

    public static final Creator<TrackEntryV2> CREATOR = new Creator<TrackEntryV2>() {

        @Override
        public TrackEntryV2 createFromParcel(Parcel source) {
            return (new TrackEntryV2(source));
        }

        public TrackEntryV2[] newArrayOf(int size) {
            return new TrackEntryV2[size];
        }

        @Override
        public TrackEntryV2[] newArray(int size) {
            return newArrayOf(size);
        }
    };

    private long trackId;

    private String title;

    private String filePath;

    private String album;

    private String artist;

    private long artistId;

    private long duration;

    private TrackEntryV2() {
        super();
        initFields();
    }

    public TrackEntryV2(Cursor cursor) {
        this();
        trackId = cursor.getLong(0);
        title = cursor.getString(1);
        filePath = cursor.getString(2);
        album = cursor.getString(3);
        artist = cursor.getString(4);
        artistId = cursor.getLong(5);
        // The duration is kept as the raw long from the DURATION column, with no unit conversion.
        duration = cursor.getLong(6);
    }

    protected TrackEntryV2(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void initFields() {
        trackId = -1;
        title = null;
        filePath = null;
        album = null;
        artist = null;
        artistId = -1;
        // The defaults (ids -1, strings null, duration 0) stay in place until the cursor or parcel
        // overwrites them.
        duration = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getTrackId() {
        return trackId;
    }

    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isSavedTrack() {
        // True when LyricsCacheManager reports this track's media-store id as cached; the answer
        // is computed on each call and not stored in the entry.
        return LyricsCacheManager.isMediaStoreIdCached(this.getTrackId());
    }

    @Override
    public int compareTo(Object obj) {
        // A non-track argument returns -1, and so does any exception from keyFor or from comparing
        // the keys; the exception is logged.
        if (!(obj instanceof TrackEntryV2)) {
            return -1;
        }
        try {
            return MediaStore.Audio.keyFor(this.title)
                    .compareTo(MediaStore.Audio.keyFor(((TrackEntryV2) obj).getTitle()));
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Error in comparing to object", e);
            return -1;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(trackId);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeString(album);
        dest.writeString(artist);
        // artistId is written between artist and duration, and readFromParcel reads it at the same
        // position; the seven writes and the seven reads must match one for one.
        dest.writeLong(artistId);
        dest.writeLong(duration);
    }

    public void readFromParcel(Parcel source) {
        trackId = source.readLong();
        this.title = source.readString();
        this.filePath = source.readString();
        this.album = source.readString();
        this.artist = source.readString();
        this.artistId = source.readLong();
        this.duration = source.readLong();
    }
}
