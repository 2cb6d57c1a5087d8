/*
 * Queued job whose doWork passes the stored playlist id to the service's loadPlaylist_, with a
 * PlaylistResultCallback relaying the reply to the client.
 */
package app.ui;

class LoadPlaylistTask extends StreamingJob {
	LoadPlaylistTask(SpotifyServiceStub spotifyServiceStub, String id, PlaylistCallback callback) {
		this.stub = spotifyServiceStub;
		this.playlistId = id;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		stub.service.loadPlaylist_(playlistId, new PlaylistResultCallback(this));
	}

	final SpotifyServiceStub stub;
	final String playlistId;
	final PlaylistCallback callback;
}
