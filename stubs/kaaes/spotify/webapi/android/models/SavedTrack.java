/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (SavedTrack). */
package kaaes.spotify.webapi.android.models;

public class SavedTrack {
    public String added_at;
    public Track track;
}
