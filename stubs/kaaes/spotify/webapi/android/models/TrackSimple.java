/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (TrackSimple). */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class TrackSimple {
    public String id;
    public String name;
    public String uri;
    public List<ArtistSimple> artists;
    public long duration_ms;
    public Boolean is_playable;
    public LinkedTrack linked_from;
}
