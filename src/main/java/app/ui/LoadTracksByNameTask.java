/*
 * Job that stores the name argument in trackId, and whose doWork passes it to the service's
 * loadTracksById with a TrackListResultCallback.
 */
package app.ui;

class LoadTracksByNameTask extends StreamingJob {
	LoadTracksByNameTask(SpotifyServiceStub spotifyServiceStub, String name, TracksCallback callback) {
		this.stub = spotifyServiceStub;
		this.trackId = name;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.loadTracksById(trackId, new TrackListResultCallback(this));
	}

	final SpotifyServiceStub stub;
	final String trackId;
	final TracksCallback callback;
}
