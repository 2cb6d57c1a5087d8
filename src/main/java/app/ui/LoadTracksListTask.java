/*
 * Job holding a raw list of track ids. Its doWork hands that list to the service's loadParent_ and
 * routes the reply through a TracksListResultCallback.
 */
package app.ui;

import java.util.List;

class LoadTracksListTask extends StreamingJob {
	LoadTracksListTask(SpotifyServiceStub spotifyServiceStub, List trackIds, TracksCallback callback) {
		this.stub = spotifyServiceStub;
		this.trackIds = trackIds;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.loadParent_(trackIds, new TracksListResultCallback(this));
	}

	final SpotifyServiceStub stub;
	final List trackIds;
	final TracksCallback callback;
}
