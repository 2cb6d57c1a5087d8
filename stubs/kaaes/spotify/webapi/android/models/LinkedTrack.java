/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (LinkedTrack). */
package kaaes.spotify.webapi.android.models;

public class LinkedTrack {
    public String id;
    public String uri;
}
