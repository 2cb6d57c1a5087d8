package app.ui;

import android.os.RemoteException;

/**
 * Result of a streaming request (Spotify sign-in or playback through StreamingManager):
 * onStatus with the session token and whether it succeeded (for a sign-in: whether the account
 * is premium), or onError with a code and a message.
 */
public interface PlaybackListener {

    void onStatus(String token, boolean success);

    void onError(int code, String message);

    /**
     * Told when SpotifyHelper.connectAndRun has the Spotify player connected (or could not
     * connect).
     */
    interface SpotifyCallback2 {

        void onConnected() throws RemoteException;

        void onError(String message) throws RemoteException;
    }
}
