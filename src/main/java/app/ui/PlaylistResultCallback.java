/*
 * Forwards a single playlist, or an error message, from the service to the LoadPlaylistTask's
 * client callback. In either case it calls cancel on the task afterwards.
 */
package app.ui;

import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyPlaylist;

class PlaylistResultCallback extends PlaylistCallback.PlaylistCallbackStub {
	PlaylistResultCallback(LoadPlaylistTask task) {
		this.task = task;
	}

	@Override
	public void onPlaylistReceived(SpotifyPlaylist playlist) throws RemoteException {
		task.callback.onPlaylistReceived(playlist);
		task.cancel();
	}

	@Override
	public void onError(String message) throws RemoteException {
		task.callback.onError(message);
		task.cancel();
	}

	final LoadPlaylistTask task;
}
