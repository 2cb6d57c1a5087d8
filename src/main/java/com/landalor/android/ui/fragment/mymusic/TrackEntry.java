/*
 * Holds one track's metadata and moves it between the media store, a fingerprint result and
 * Android parcels. Instances come from a media cursor, from a fingerprint, from explicit values,
 * from a parcel or by copying another entry, and each source fills a different subset of fields.
 * The rest stay null or at their defaults (podcastFlag -1, bookmark 0). writeToParcel and
 * readFromParcel must handle the same fields in the same order, and the copy constructor and clone
 * must keep copying every field. Track and disc numbers are kept as strings, and
 * getFullTrackNumber joins them back into one number.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.model.MXMFingerprint;

import app.ui.AppLogger;
import app.ui.LyricsCacheManager;

public class TrackEntry implements Parcelable, Cloneable {

    long albumId, artistId, trackId;

    String artist, albumArtist;

    String album;

    String path;

    String title;

    String coverUrl;

    String genre;

    String trackNumber;

    String discNumber;

    String externalId = null;

    String lyricsId = null;

    String year;

    long duration;

    long syncTime;

    /**
     * Defaults to -1 so isPodcast stays false when the cursor has no is_podcast column or the
     * entry did not come from a cursor.
     */
    int podcastFlag = -1;

    long bookmark = 0;

    /**
     * Leaves year, track, disc, lyricsId and externalId null.
     */
    public TrackEntry(final long trackId, final long albumId,
            final long artistId, final String path, final String title,
            final String album, final String artist, final String albumArtist,
            final long duration, final String album_coverUrl,
            final String geinre) {

        this.trackId = trackId;
        this.albumId = albumId;
        this.artistId = artistId;
        this.path = path;
        this.title = title;
        this.album = album;
        this.albumArtist = albumArtist;
        this.artist = artist;
        this.duration = duration;
        this.coverUrl = album_coverUrl;
        this.genre = geinre;

    }

    public TrackEntry(final Cursor cursor) {

        // A closed or null cursor is refused before any column is read, so a bad cursor cannot
        // leave a half-built entry.
        if ((cursor == null) || cursor.isClosed()) {
            throw new IllegalArgumentException();
        }
        try {
            this.trackId = cursor.getLong(cursor
                    .getColumnIndex("_id"));
            
            this.title = cursor.getString(cursor
                    .getColumnIndex("title"));
            this.artist = cursor.getString(cursor
                    .getColumnIndex("artist"));
            this.album = cursor.getString(cursor
                    .getColumnIndex("album"));
            this.path = cursor.getString(cursor
                    .getColumnIndex("_data"));
            this.duration = cursor.getLong(cursor
                    .getColumnIndex("duration"));
            this.albumId = cursor.getLong(cursor
                    .getColumnIndex("album_id"));
            this.artistId = cursor.getLong(cursor
                    .getColumnIndex("artist_id"));

            // getColumnIndex returns -1 for a missing column, so year and track are read only when
            // the projection includes them.
            final int yearIndex = cursor
                    .getColumnIndex("year");
            if (yearIndex >= 0) {
                this.year = cursor.getString(yearIndex);
            }
            final int trackIndex = cursor
                    .getColumnIndex("track");
            if (trackIndex >= 0) {
                // Splits a combined value such as "1012" into disc "1" and track "12".
                parseTrackNumber(cursor.getString(trackIndex));
            }

        } catch (final Exception e) {
            AppLogger.errorWithThrowable("TrackEntry",
                    "TrackEntry(cursor) Exception", e);
            // Returning here skips the podcast and bookmark reads below, so those keep their
            // defaults -1 and 0.
            return;
        }

        // Each optional column has its own try block, so a missing is_podcast column does not stop
        // the bookmark read.
        try {
            this.podcastFlag = cursor
                    .getInt(cursor
                            .getColumnIndexOrThrow("is_podcast"));
        } catch (final Exception e) {
        }

        try {
            this.bookmark = cursor
                    .getLong(cursor
                            .getColumnIndexOrThrow("bookmark"));
        } catch (final Exception e) {
        }
    }

    /**
     * Fills every field from the parcel in the order writeToParcel wrote them.
     */
    public TrackEntry(final Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<TrackEntry> CREATOR = new Parcelable.Creator<TrackEntry>() {
        @Override
        public TrackEntry createFromParcel(final Parcel in) {

            return new TrackEntry(in);
        }

        @Override
        public TrackEntry[] newArray(final int size) {
            return new TrackEntry[size];
        }

    };

    public TrackEntry(final MXMFingerprint fingerprint) {
        this.title = fingerprint.getTrackName();
        this.artist = fingerprint.getArtistName();
        this.album = fingerprint.getAlbumName();
        this.albumArtist = fingerprint.getAlbumArtist();
        this.lyricsId = fingerprint.getSearchKey();
        this.genre = fingerprint.getFingerprintHash();
        // Additional Details
        this.year = fingerprint.getAlbumReleaseYear();
        // Track and disc values of zero or less become null, so an unknown number is stored as
        // absent rather than as "0".
        setTrackFromInt(fingerprint.getTrackNumber());
        setDiscFromLong(fingerprint.getAlbumNumber());
    }

    /**
     * Copies every field one by one. Strings are shared because they are immutable, so the copy is
     * independent of the source for all fields.
     */
    public TrackEntry(final TrackEntry trackEntry) {
        this.trackId = trackEntry.trackId;
        this.albumId = trackEntry.albumId;
        this.artistId = trackEntry.artistId;

        this.path = trackEntry.path;
        this.title = trackEntry.title;
        this.album = trackEntry.album;
        this.albumArtist = trackEntry.albumArtist;
        this.artist = trackEntry.artist;

        this.duration = trackEntry.duration;
        this.coverUrl = trackEntry.coverUrl;
        this.lyricsId = trackEntry.lyricsId;
        this.genre = trackEntry.genre;

        this.syncTime = trackEntry.syncTime;
        this.podcastFlag = trackEntry.podcastFlag;
        this.bookmark = trackEntry.bookmark;

        this.year = trackEntry.year;
        this.trackNumber = trackEntry.trackNumber;
        this.discNumber = trackEntry.discNumber;
        this.externalId = trackEntry.externalId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the saved data from a parcel.
     */
    public void readFromParcel(final Parcel in) {
        // With a null parcel nothing is read and every field keeps its default.
        if (in == null) {
            return;
        }
        this.path = in.readString();
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.albumArtist = in.readString();
        this.duration = in.readLong();
        this.trackId = in.readLong();
        this.albumId = in.readLong();
        this.artistId = in.readLong();
        this.coverUrl = in.readString();
        this.lyricsId = in.readString();
        this.genre = in.readString();
        this.syncTime = in.readLong();
        this.podcastFlag = in.readInt();
        this.bookmark = in.readLong();

        this.year = in.readString();
        this.trackNumber = in.readString();
        this.discNumber = in.readString();
        this.externalId = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flag) {
        // The order here is the wire format. Adding, removing or reordering a field must be
        // mirrored exactly in readFromParcel, or every later value lands in the wrong field.
        dest.writeString(this.path);
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.albumArtist);
        dest.writeLong(this.duration);
        dest.writeLong(this.trackId);
        dest.writeLong(this.albumId);
        dest.writeLong(this.artistId);
        dest.writeString(this.coverUrl);
        dest.writeString(this.lyricsId);
        dest.writeString(this.genre);
        dest.writeLong(this.syncTime);
        dest.writeInt(this.podcastFlag);
        dest.writeLong(this.bookmark);

        dest.writeString(this.year);
        dest.writeString(this.trackNumber);
        dest.writeString(this.discNumber);
        dest.writeString(this.externalId);
    }

    /**
     * Builds through the eleven-argument constructor and then sets the external id, which that
     * constructor leaves null.
     */
    public TrackEntry(String externalId, long trackId, long albumId,
            long artistId, String path, String title, String album,
            String artist, String albumArtist, long duration, String coverUrl,
            String genre) {
        this(trackId, albumId, artistId, path, title, album, artist,
                albumArtist, duration, coverUrl, genre);
        this.externalId = externalId;
    }

    /**
     * @param genre
     *            the genre to set
     */
    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * @return the genre
     */
    public String getGenre() {
        return genre;
    }

    /**
     * @param syncTime
     *            the syncTime to set
     */
    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    /**
     * @return the syncTime
     */
    public long getSyncTime() {
        return syncTime;
    }

    /**
     * Returns the file path for the track.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the track name of this song.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * Returns the name of the artist.
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @return the albumArtist
     */
    public String getAlbumArtist() {
        return albumArtist;
    }

    /**
     * @param albumArtist
     *            the albumArtist to set
     */
    public void setAlbumArtist(final String albumArtist) {
        this.albumArtist = albumArtist;
    }

    /**
     * @param artist
     *            the artist to set
     */
    public void setArtist(final String artist) {
        this.artist = artist;
    }

    /**
     * Returns the name of the album.
     */
    public String getAlbum() {
        return album;
    }

    /**
     * @param album
     *            the album to set
     */
    public void setAlbum(final String album) {
        this.album = album;
    }

    /**
     * Returns the duration of the track.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Returns the track id of the current track.
     */
    public long getTrackId() {
        return trackId;
    }

    /**
     * Returns the album id for the song.
     */
    public long getAlbumId() {
        return albumId;
    }

    /**
     * @param albumId
     *            the albumId to set
     */
    public void setAlbumId(final long albumId) {
        this.albumId = albumId;
    }

    /**
     * Returns the artist id for the song.
     */
    public long getArtistId() {
        return artistId;
    }

    /**
     * Podcast flag. <br />
     * If positive, the song is a podcast
     * 
     * @return true if the song is a Podcast
     */
    public boolean isPodcast() {
        // Only values above zero count, so both the default -1 and a cursor value of 0 mean "not a
        // podcast".
        return podcastFlag > 0;
    }

    /**
     * Bookmark position.
     */
    public long getBookmark() {
        return bookmark;
    }

    /**
     * @return the year, or null if it is "0" or not a number
     */
    public String getYear() {
        // A stored "0" is treated as an unknown year. A null year also ends as null, because
        // Integer.parseInt(null) throws NumberFormatException. "1999" is returned unchanged, while
        // "abc" gives null.
        if (TextUtils.equals(year, "0")) {
            return null;
        }
        try {
            Integer.parseInt(year);
        } catch (final NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return year;
    }

    /**
     * @param year
     *            the year to set
     */
    public void setYear(String year) {
        this.year = year;
    }

    /**
     * @return the trackNumber
     */
    public String getTrackNumber() {
        return trackNumber;
    }

    /**
     * @return the disc number followed by the three-digit track number, like 1012
     */
    public String getFullTrackNumber() {
        // Without a disc number, the track number is returned as is, or "0" when it is empty. With
        // disc "2" and track "7", the result is "2" + "007" = "2007". With disc "2" and no track,
        // the result is "2000".
        if (TextUtils.isEmpty(discNumber)) {
            if (TextUtils.isEmpty(trackNumber)) {
                return "0";
            }
            return trackNumber;
        }
        return discNumber
                + String.format("%03d", Integer.parseInt(
                        TextUtils.isEmpty(trackNumber) ? "0" : trackNumber));
    }

    /**
     * @param trackNumberInt
     *            the int trackNumber to set
     */
    private void setTrackFromInt(int trackNumberInt) {
        // For example, 5 becomes "5" and 0 becomes null.
        setTrackNumber(trackNumberInt > 0 ? String.valueOf(trackNumberInt)
                : null);
    }

    /**
     * @param trackNumber
     *            the trackNumber to set
     */
    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    /**
     * @return the discNumber
     */
    public String getDiscNumber() {
        return discNumber;
    }

    /**
     * @param discNumberLong
     *            the long discNumber to set
     */
    private void setDiscFromLong(long discNumberLong) {
        setDiscNumber(discNumberLong > 0 ? String.valueOf(discNumberLong)
                : null);
    }

    /**
     * @param discNumber
     *            the discNumber to set
     */
    public void setDiscNumber(String discNumber) {
        this.discNumber = discNumber;
    }

    // Values longer than three digits carry the disc number before the last three digits.
    private void parseTrackNumber(final String number) {
        // Empty and negative values leave both the track and disc fields untouched.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        if (number.startsWith("-")) {
            return;
        }
        try {
            // "1012" yields disc "1" and track "12", because Integer.valueOf drops the leading
            // zero of "012". "12005" yields disc "12" and track "5".
            if (number.length() > 3) {
                discNumber = number.substring(0, number.length() - 3);
                trackNumber = Integer
                        .valueOf(number.substring(number.length() - 3))
                        .toString();
            } else {
                // A bare "0" means no track number, so the field stays null.
                if (TextUtils.equals(number, "0")) {
                    return;
                }
                trackNumber = Integer.valueOf(number).toString();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both null and empty external ids count as absent.
     */
    public boolean hasExternalId() {
        return !TextUtils.isEmpty(externalId);
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Builds the result through the copy constructor instead of Object.clone, so this never throws
     * CloneNotSupportedException despite its signature.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TrackEntry mEntry = new TrackEntry(this);
        return mEntry;
    }

    /**
     * The check is keyed on the track id, boxed, not on the album id.
     */
    public boolean isAlbumValid() {
        return LyricsCacheManager.isMediaStoreIdCached(Long.valueOf(getTrackId()));
    }

}
