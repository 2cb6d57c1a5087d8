package app.ui;

class CheckTrackPlayableTask extends StreamingJob {
	/**
	 * The msgId argument is stored as trackId and passed to checkPlayable.
	 */
	CheckTrackPlayableTask(SpotifyServiceStub spotifyServiceStub, String msgId, SpotifyTokenCallback callback) {
		this.stub = spotifyServiceStub;
		this.trackId = msgId;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.requestLyrics(trackId, new PlayableResultCallback(this));
	}

	final SpotifyServiceStub stub;
	final String trackId;
	final SpotifyTokenCallback callback;
}
