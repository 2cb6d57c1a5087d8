/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (PlaylistTrack). */
package kaaes.spotify.webapi.android.models;

public class PlaylistTrack {
    public String added_at;
    public Boolean is_local;
    public Track track;
}
