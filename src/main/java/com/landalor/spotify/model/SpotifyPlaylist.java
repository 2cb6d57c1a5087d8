/*
 * Turns a Spotify Web API playlist into the app's StreamingPlaylist fields and makes it
 * parcelable. The public constructor takes the track total from playlist.tracks and passes it with
 * the playlist to applyPlaylistData. That method copies the URI, name and images when the playlist
 * is non-null, and always sets trackCount and the Spotify logo as ownerId. The Parcel constructor
 * leaves all reading to the superclass.
 */
package com.landalor.spotify.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.streaming.model.StreamingPlaylist;

import kaaes.spotify.webapi.android.models.PlaylistBase;
import kaaes.spotify.webapi.android.models.PlaylistSimple;

import app.ui.R;

public class SpotifyPlaylist extends StreamingPlaylist {

    public SpotifyPlaylist(PlaylistSimple playlist) {
        super();

        // A null playlist or a missing tracks object gives a count of 0 instead of a
        // NullPointerException.
        applyPlaylistData(playlist, (playlist != null && playlist.tracks != null) ? playlist.tracks.total : 0);
    }

    private void applyPlaylistData(PlaylistBase playlist, int trackCount) {
        if (playlist != null) {
            this.id = playlist.uri;
            this.name = playlist.name;
            if (playlist.images != null && playlist.images.size() > 0) {
                // url takes the first image and imageUrl the last, so a single image fills both;
                // with no images both stay as super() left them.
                this.url = playlist.images.get(0).url;
                this.imageUrl = playlist.images.get(playlist.images.size() - 1).url;
            }
        }

        // Set even when playlist is null, so a null input still gives a playlist with count 0 and
        // the logo.
        this.trackCount = trackCount;
        this.ownerId = R.drawable.spotify_logo;
    }

// =============================================================================================
    // Parcelable implementation
    // =============================================================================================

    public SpotifyPlaylist(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SpotifyPlaylist> CREATOR = new Parcelable
            .Creator<SpotifyPlaylist>() {

        public SpotifyPlaylist createPlaylist(Parcel in) {return new SpotifyPlaylist(in);}

        @Override
        public SpotifyPlaylist createFromParcel(Parcel source) {
            return createPlaylist(source);
        }

        public SpotifyPlaylist[] newPlaylistArray(int size) {return new SpotifyPlaylist[size];}

        @Override
        public SpotifyPlaylist[] newArray(int size) {
            return newPlaylistArray(size);
        }
    };
}
