/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): a Web API JSON model (UserPrivate). */
package kaaes.spotify.webapi.android.models;

public class UserPrivate {
    public String id;
    public String display_name;
    public String uri;
    public String country;
    public String email;
    public String product;
}
