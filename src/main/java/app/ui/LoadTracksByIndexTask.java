package app.ui;

class LoadTracksByIndexTask extends StreamingJob {
	/**
	 * Passes index to loadPlaylistTracks on the service. The reply arrives through
	 * TrackListByIndexCallback.
	 */
	LoadTracksByIndexTask(SpotifyServiceStub spotifyServiceStub, int index, TracksCallback callback) {
		this.stub = spotifyServiceStub;
		this.index = index;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.loadPlaylistTracks(index, new TrackListByIndexCallback(this));
	}

	final SpotifyServiceStub stub;
	final int index;
	final TracksCallback callback;
}
