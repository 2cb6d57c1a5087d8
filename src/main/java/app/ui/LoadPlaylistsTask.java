/*
 * Job whose doWork calls loadAllPlaylists on the service. The reply reaches the client's
 * PlaylistsCallback through a PlaylistsResultCallback that keeps this task.
 */
package app.ui;

class LoadPlaylistsTask extends StreamingJob {
	/**
	 * Queued by the stub's loadPlaylists. PlaylistsResultCallback finishes it.
	 */
	LoadPlaylistsTask(SpotifyServiceStub spotifyServiceStub, PlaylistsCallback callback) {
		this.stub = spotifyServiceStub;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.loadAllPlaylists(new PlaylistsResultCallback(this));
	}

	final SpotifyServiceStub stub;
	final PlaylistsCallback callback;
}
