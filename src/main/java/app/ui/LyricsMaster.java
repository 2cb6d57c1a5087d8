package app.ui;

import android.os.RemoteException;

/**
 * Transport controls of the player that the lyrics resync drives: the player service hands one
 * out through IMediaPlaybackService.getPlaybackInfo(), and PlaybackController.getPlaybackInfo()
 * returns it (null where the player has no such controls).
 */
public interface LyricsMaster {

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void seekTo(long positionMs) throws RemoteException;
}
