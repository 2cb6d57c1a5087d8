package app.ui;

import android.os.RemoteException;

import java.util.Stack;

class TokenRefreshRunnable implements Runnable {
	final SpotifyService3 service;
	TokenRefreshRunnable(SpotifyService3 service) {
		this.service = service;
	}

	@Override
	public void run() {
		DebugLog.logDebug("SpotifyService", "RefreshRunnable");
		synchronized (this) {
			try {
				// Skips the run while a refresh is pending. setAccessToken on the stub clears the
				// flag.
				if (!service.refreshingAccessToken) {
					DebugLog.logDebug("SpotifyService", "mRefreshingAccessToken client = " + service.callbacks.size());
					service.refreshingAccessToken = true;
					// Snapshots the current clients into a fresh stack, and only the top one is
					// asked, via notifyBufferingEnded. With no clients the flag is cleared at once
					// and scheduleTokenRefresh(1000L) is called instead.
					service.pendingCallbacks = new Stack<SpotifyServiceCallback>();
					service.pendingCallbacks.addAll(service.callbacks.values());
					if (service.pendingCallbacks.isEmpty()) {
						service.refreshingAccessToken = false;
						service.scheduleTokenRefresh(1000L);
					} else {
						SpotifyServiceCallback spotifyServiceCallback = service.pendingCallbacks.pop();
						spotifyServiceCallback.notifyBufferingEnded();
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
