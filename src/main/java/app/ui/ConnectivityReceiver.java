/*
 * On each connectivity broadcast, hands the current connectivity to the player when
 * ensurePlayer(true) succeeds, then calls setMediaSource(null) if a network is connected, or
 * pausePlayback(false, true) if not.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectivityReceiver extends BroadcastReceiver {
	final SpotifyService3 service;
	ConnectivityReceiver(SpotifyService3 service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (service.ensurePlayer(true)) {
			service.player.setConnectivityStatus(null, NetworkUtils.getConnectivity(service));
		}
		if (NetworkUtils.isNetworkConnected(context)) {
			service.setMediaSource(null);
		} else {
			service.pausePlayback(false, true);
		}
	}
}
