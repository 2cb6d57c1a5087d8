/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (Playlist). */
package kaaes.spotify.webapi.android.models;

public class Playlist extends PlaylistBase {
    public Pager<PlaylistTrack> tracks;
}
