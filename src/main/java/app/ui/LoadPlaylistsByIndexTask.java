package app.ui;

class LoadPlaylistsByIndexTask extends StreamingJob {
	/**
	 * The index is passed unchanged to fetchPlaylistsPage. The reply comes back through
	 * PlaylistsByIndexCallback.
	 */
	LoadPlaylistsByIndexTask(SpotifyServiceStub spotifyServiceStub, int index, PlaylistsCallback callback) {
		this.stub = spotifyServiceStub;
		this.index = index;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.fetchPlaylistsPage(index, new PlaylistsByIndexCallback(this));
	}

	final SpotifyServiceStub stub;
	final int index;
	final PlaylistsCallback callback;
}
