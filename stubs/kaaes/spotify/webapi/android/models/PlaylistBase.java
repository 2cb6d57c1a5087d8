/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (PlaylistBase). */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public abstract class PlaylistBase {
    public String id;
    public String name;
    public String uri;
    public List<Image> images;
}
