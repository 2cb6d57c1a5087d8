/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (PlaylistsPager). */
package kaaes.spotify.webapi.android.models;

public class PlaylistsPager {
    public Pager<PlaylistSimple> playlists;
}
