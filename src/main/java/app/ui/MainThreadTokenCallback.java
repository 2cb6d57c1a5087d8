/*
 * Relays a token result from the service side onto the SpotifyManager handler, so the wrapped
 * ResultCallback runs on the main looper. Both fields must be set before any result arrives.
 */
package app.ui;

import android.os.RemoteException;

class MainThreadTokenCallback extends LyricsCallback.AbstractTokenCallback {
	ResultCallback<Boolean> callback;
	SpotifyManager manager;
    
    @Override
    public void onSuccess(final boolean success) throws RemoteException {
        manager.handler.post(new Runnable() {            
            @Override
            public void run() {
                callback.onSuccess(success);
            }
        });
    }

    @Override
    public void onError(final String message) throws RemoteException {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                // Error results always report code 0, with the message unchanged.
                callback.onError(0, message);
            }
        });
    }
}
