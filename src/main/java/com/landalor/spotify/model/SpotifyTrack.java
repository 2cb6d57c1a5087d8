/*
 * Maps a Spotify Web API track and its album onto the app's StreamingTrack fields and makes the
 * result parcelable. The constructor runs applyTrack and then applyAlbum on the track's album.
 * Both methods are public, return early on a null argument and overwrite only the fields they set.
 * Fields are filled as the code stands: the URI goes to title, the track name to artist, the album
 * name to spotifyId, playability to explicit and a logo drawable to trackNumber.
 */
package com.landalor.spotify.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.streaming.model.StreamingTrack;

import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TrackSimple;

import app.ui.R;

public class SpotifyTrack extends StreamingTrack {

    public SpotifyTrack(Track track) {
        super();

        applyTrack(track);
        // track.album is read only for a non-null track; applyAlbum itself also accepts null.
        if (track != null)
            applyAlbum(track.album);
    }

    public void applyAlbum(AlbumSimple album) {
        if (album != null) {
            this.spotifyId = album.name;
            if (album.images != null && album.images.size() > 0) {
                this.artworkUrl = album.images.get(0).url;
                // The first image goes to artworkUrl and the last to previewUrl, so one image
                // fills both.
                this.previewUrl = album.images.get(album.images.size() - 1).url;
            }
        }
    }

    public void applyTrack(TrackSimple track) {
        if (track != null) {
            // The linked_from URI is preferred over the track's own uri whenever it is present.
            this.title = track.linked_from != null ? track.linked_from.uri : track
                    .uri;
            this.artist = track.name;
            this.duration = track.duration_ms;
            // A missing is_playable counts as playable, so only an explicit false selects the
            // disabled logo below.
            this.explicit = track.is_playable == null || track.is_playable;
            this.trackNumber = this.explicit ? R.drawable.spotify_logo
                    : R.drawable.spotify_logo_disabled;

            // Joins artist names with " feat. ", e.g. [A, B, C] gives "A feat. B feat. C". The
            // separator is added only once the string is non-empty, so an empty first name drops
            // it. track.artists must be non-null here.
            String album = "";
            for (int i = 0; i < track.artists.size(); i++) {
                if (!TextUtils.isEmpty(album))
                    album += " feat. ";
                album += track.artists.get(i).name;
            }
            this.album = album;
        }
    }

    // =============================================================================================
    // Parcelable implementation
    // =============================================================================================

    public SpotifyTrack(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SpotifyTrack> CREATOR = new Parcelable
            .Creator<SpotifyTrack>() {

        // Both overrides delegate to createTrack and newTrackArray, and StreamingTrack handles the
        // parcel contents.
        public SpotifyTrack createTrack(Parcel in) {return new SpotifyTrack(in);}

        @Override
        public SpotifyTrack createFromParcel(Parcel source) {
            return createTrack(source);
        }

        public SpotifyTrack[] newTrackArray(int size) {return new SpotifyTrack[size];}

        @Override
        public SpotifyTrack[] newArray(int size) {
            return newTrackArray(size);
        }
    };
}
