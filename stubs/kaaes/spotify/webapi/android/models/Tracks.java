/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (Tracks). */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Tracks {
    public List<Track> tracks;
}
