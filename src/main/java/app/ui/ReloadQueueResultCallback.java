/*
 * Relays the outcome of the service's reloadQueue to the client. onFinished logs success and
 * passes on the force flag, and onResult logs failure and passes on the int. Each then calls
 * cancel on the task.
 */
package app.ui;

import android.os.RemoteException;

class ReloadQueueResultCallback extends ReloadQueueCallback.ReloadQueueCallbackStub {
	ReloadQueueResultCallback(ReloadQueueTask task) {
		this.task = task;
	}

	@Override
	public void onFinished(boolean force) throws RemoteException {
		DebugLog.logDebug("SpotifyService", "reloadQueue success");
		task.callback.onFinished(force);
		task.cancel();
	}

	@Override
	public void onResult(int result) throws RemoteException {
		DebugLog.logDebug("SpotifyService", "reloadQueue failure");
		task.callback.onResult(result);
		task.cancel();
	}

	final ReloadQueueTask task;
}
