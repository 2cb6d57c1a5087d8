/*
 * On each refresh request, logs it and asks the service to start an access token refresh.
 */
package app.ui;

class SpotifyServiceRefreshListener implements RefreshCallback {
	final SpotifyService3 service;

	SpotifyServiceRefreshListener(SpotifyService3 service) {
		this.service = service;
	}

	@Override
	public void onRefresh() {
		DebugLog.logDebug("SpotifyService", "[REFRESH] Spotify API Callback");
		service.startTokenRefresh();
	}
}
