/*
 * Forwards the boolean answer or an error from checkPlayable to the LoadToggleTask's
 * LyricsCallback, then calls cancel on the task in both cases.
 */
package app.ui;

import android.os.RemoteException;

class ToggleResultCallback extends LyricsCallback.AbstractTokenCallback {
	ToggleResultCallback(LoadToggleTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(boolean success) throws RemoteException {
		task.callback.onSuccess(success);
		task.cancel();
	}

	@Override
	public void onError(String message) throws RemoteException {
		task.callback.onError(message);
		task.cancel();
	}

	final LoadToggleTask task;
}
