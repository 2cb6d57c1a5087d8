/*
 * Stand-in for the Spotify Android player SDK: Player, the Spotify streaming player, and its callbacks. Nothing here can stream from
 * Spotify (sign-in to Spotify is never completed), so no player is ever handed out by a stand-in;
 * the interface is what the app's own service calls on one.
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
