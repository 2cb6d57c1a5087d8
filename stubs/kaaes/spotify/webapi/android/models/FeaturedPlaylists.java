/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (FeaturedPlaylists). */
package kaaes.spotify.webapi.android.models;

public class FeaturedPlaylists {
    public String message;
    public Pager<PlaylistSimple> playlists;
}
