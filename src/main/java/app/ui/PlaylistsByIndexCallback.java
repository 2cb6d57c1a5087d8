/*
 * Passes the playlist list or the error for a LoadPlaylistsByIndexTask on to that task's client
 * callback, calling cancel on the task after each reply. It has the same shape as
 * PlaylistsResultCallback but is tied to the indexed task.
 */
package app.ui;

import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyPlaylist;

import java.util.List;

class PlaylistsByIndexCallback extends PlaylistsCallback.PlaylistsCallbackStub {
	PlaylistsByIndexCallback(LoadPlaylistsByIndexTask task) {
		this.task = task;
	}

	@Override
	public void onPlaylistsReceived(List<SpotifyPlaylist> spotifyPlaylists) throws RemoteException {
		task.callback.onPlaylistsReceived(spotifyPlaylists);
		task.cancel();
	}

	@Override
	public void onError(String message) throws RemoteException {
		task.callback.onError(message);
		task.cancel();
	}

	final LoadPlaylistsByIndexTask task;
}
