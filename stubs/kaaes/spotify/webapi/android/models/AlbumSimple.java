/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (AlbumSimple). */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple {
    public String id;
    public String name;
    public String uri;
    public List<Image> images;
}
