package app.ui;

class ReloadQueueTask extends StreamingJob {
	/**
	 * Queued by the stub's reloadQueue. The task finishes when ReloadQueueResultCallback gets
	 * either reply.
	 */
	ReloadQueueTask(SpotifyServiceStub spotifyServiceStub, ReloadQueueCallback callback) {
		this.stub = spotifyServiceStub;
		this.callback = callback;
	}

	@Override
	public void doWork() {
		DebugLog.logDebug("SpotifyService", "reloadQueue execute");
		stub.service.reloadQueue(new ReloadQueueResultCallback(this));
	}

	final SpotifyServiceStub stub;
	final ReloadQueueCallback callback;
}
