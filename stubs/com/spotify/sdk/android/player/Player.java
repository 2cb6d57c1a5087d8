/*
 * Stand-in for the Spotify Android player SDK: Player, the Spotify streaming player, and its
 * callbacks; the interface is what the app's own service calls on the player that Spotify.getPlayer
 * hands out (SpotifyPlayer).
 */
package com.spotify.sdk.android.player;

public interface Player {

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent event);

        void onPlaybackError(Error error);
    }

    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }

    PlaybackState getPlaybackState();

    void pause(OperationCallback callback);

    void resume(OperationCallback callback);

    void playUri(OperationCallback callback, String uri, int index, int positionMs);

    void seekToPosition(OperationCallback callback, int positionMs);

    void setConnectivityStatus(OperationCallback callback, Connectivity connectivity);
}
