/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (PlaylistTracksInformation). */
package kaaes.spotify.webapi.android.models;

public class PlaylistTracksInformation {
    public String href;
    public int total;
}
