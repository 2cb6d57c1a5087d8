/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (Pager). */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> {
    public String href;
    public List<T> items;
    public int limit;
    public String next;
    public int offset;
    public String previous;
    public int total;
}
