/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (PlaylistSimple). */
package kaaes.spotify.webapi.android.models;

public class PlaylistSimple extends PlaylistBase {
    public PlaylistTracksInformation tracks;
}
