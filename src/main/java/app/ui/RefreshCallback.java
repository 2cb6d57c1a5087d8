package app.ui;

/**
 * Told when the Spotify access token has to be renewed (the Web API client got a call refused
 * for the token, or the Spotify service's timer ran out).
 */
public interface RefreshCallback {

    void onRefresh();
}
