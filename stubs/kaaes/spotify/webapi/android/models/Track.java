/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (Track). */
package kaaes.spotify.webapi.android.models;

public class Track extends TrackSimple {
    public AlbumSimple album;
}
