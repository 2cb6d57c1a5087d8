/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (Album). */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Album extends AlbumSimple {
    public List<ArtistSimple> artists;
    public Pager<TrackSimple> tracks;
}
