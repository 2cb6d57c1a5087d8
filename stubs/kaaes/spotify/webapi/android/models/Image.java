/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (Image). */
package kaaes.spotify.webapi.android.models;

public class Image {
    public Integer width;
    public Integer height;
    public String url;
}
