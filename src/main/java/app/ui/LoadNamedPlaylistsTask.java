/*
 * A queued job whose doWork asks the service for named playlists, passing a
 * NamedPlaylistsResultCallback that holds this task and the client callback.
 */
package app.ui;

class LoadNamedPlaylistsTask extends StreamingJob {
	/**
	 * Queued by the stub's loadNamedPlaylists. NamedPlaylistsResultCallback ends the task.
	 */
	LoadNamedPlaylistsTask(SpotifyServiceStub spotifyServiceStub, ConnectionCallback callback) {
		this.stub = spotifyServiceStub;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.fetchNamedPlaylists(new NamedPlaylistsResultCallback(this));
	}

	final SpotifyServiceStub stub;
	final ConnectionCallback callback;
}
