/*
 * Relays the service's reply for a LoadNamedPlaylistsTask to that task's ConnectionCallback, then
 * calls cancel on the task. The success path and the error path both forward first and cancel
 * second, so the client gets the result before the job is cancelled.
 */
package app.ui;

import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyPlaylist;

import java.util.List;

class NamedPlaylistsResultCallback extends ConnectionCallback.ConnectionCallbackStub {
	NamedPlaylistsResultCallback(LoadNamedPlaylistsTask task) {
		this.task = task;
	}

	@Override
	public void onNamedPlaylistsReceived(String name, List<SpotifyPlaylist> spotifyPlaylists) throws RemoteException {
		task.callback.onNamedPlaylistsReceived(name, spotifyPlaylists);
		task.cancel();
	}

	@Override
	public void onError(String message) throws RemoteException {
		task.callback.onError(message);
		task.cancel();
	}

	final LoadNamedPlaylistsTask task;
}
