/*
 * Carries a remote track's URI, title and artist between components as a Parcel. writeToParcel and
 * the Parcel constructor use the same three-string order, uri, title, artist, and must stay in
 * step. There is no separate cover field: getCoverUrl returns whatever was passed as the artist.
 */
package com.landalor.chromecast.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChromecastRemoteTrack implements Parcelable {
    private String uri = null;
    private String title = null;
    private String artist = null;

    public ChromecastRemoteTrack(final Parcel p){
        this.uri = p.readString();
        this.title = p.readString();
        this.artist = p.readString();
    }

    /**
     * Any argument may be null, since Parcel writes and reads null strings.
     */
    public ChromecastRemoteTrack(final String uri, final String title, final String artist) {
        this.uri = uri;
        this.title = title;
        this.artist = artist;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * The receiver's third metadata field, which ChromecastManager loads as the artwork URI (the
     * same value as getArtist()).
     */
    public String getCoverUrl() {
        return artist;
    }

    @Override
    public int describeContents() {
        // Zero because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel p, final int arg1) {
        p.writeString(uri);
        p.writeString(title);
        p.writeString(artist);
    }

    /**
     * The static CREATOR is what Parcel uses to rebuild instances; both overrides delegate to
     * createTrack and newTrackArray.
     */
    public static final Creator<ChromecastRemoteTrack> CREATOR = new Creator<ChromecastRemoteTrack>() {
        public ChromecastRemoteTrack createTrack(final Parcel p) {
            return new ChromecastRemoteTrack(p);
        }

        public ChromecastRemoteTrack[] newTrackArray(final int size) {
            return new ChromecastRemoteTrack[size];
        }

        @Override
        public ChromecastRemoteTrack createFromParcel(final Parcel arg0) {
            return createTrack(arg0);
        }

        @Override
        public ChromecastRemoteTrack[] newArray(final int arg0) {
            return newTrackArray(arg0);
        }
    };
}
