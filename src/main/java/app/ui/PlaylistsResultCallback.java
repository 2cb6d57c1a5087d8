/*
 * Hands the playlist list or the error from loadAllPlaylists to the LoadPlaylistsTask's client
 * callback. Whichever reply arrives, the task's cancel is called right after forwarding.
 */
package app.ui;

import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyPlaylist;

import java.util.List;

class PlaylistsResultCallback extends PlaylistsCallback.PlaylistsCallbackStub {
	PlaylistsResultCallback(LoadPlaylistsTask task) {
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

	final LoadPlaylistsTask task;
}
