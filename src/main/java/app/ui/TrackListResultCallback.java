/*
 * Carries the reply of loadTracksById back to the client of a LoadTracksByNameTask. Loaded tracks
 * or a message are forwarded unchanged, and the task's cancel is called after each.
 */
package app.ui;

import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyTrack;

import java.util.List;

class TrackListResultCallback extends TracksCallback.TracksCallbackStub {
	TrackListResultCallback(LoadTracksByNameTask task) {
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

	final LoadTracksByNameTask task;
}
