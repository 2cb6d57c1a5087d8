/*
 * Relays the track list or message that loadPlaylistTracks produces for a LoadTracksByIndexTask to
 * the client's TracksCallback. It calls cancel on the task after either reply is forwarded.
 */
package app.ui;

import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyTrack;

import java.util.List;

class TrackListByIndexCallback extends TracksCallback.TracksCallbackStub {
	TrackListByIndexCallback(LoadTracksByIndexTask task) {
		this.task = task;
	}

	@Override
	public void notifyTracksLoaded(List<SpotifyTrack> tracks) throws RemoteException {
		task.callback.notifyTracksLoaded(tracks);
		task.cancel();
	}

	@Override
	public void notifyMessage(String message) throws RemoteException {
		task.callback.notifyMessage(message);
		task.cancel();
	}

	final LoadTracksByIndexTask task;
}
