/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (ArtistSimple). */
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    public String id;
    public String name;
    public String uri;
}
