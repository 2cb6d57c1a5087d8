package app.ui;

class LoadToggleTask extends StreamingJob {
	/**
	 * The trackId argument is stored as trackId and passed to checkPlayable.
	 */
	LoadToggleTask(SpotifyServiceStub spotifyServiceStub, String trackId, LyricsCallback callback) {
		this.stub = spotifyServiceStub;
		this.trackId = trackId;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.checkPlayable(trackId, new ToggleResultCallback(this));
	}

	final SpotifyServiceStub stub;
	final String trackId;
	final LyricsCallback callback;
}
