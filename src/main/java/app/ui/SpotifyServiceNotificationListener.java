/*
 * Maps player notifications onto the service. Play and pause events set the play state, and
 * becoming inactive pauses playback. A track change rereads the position and then the current
 * track, and a playlist change calls notifyQueueChanged. Audio delivery completion and any event
 * not listed change nothing. Every playback error is logged and followed by getNextMusic, with no
 * autoplay check.
 */
package app.ui;

import com.spotify.sdk.android.player.Error;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;

class SpotifyServiceNotificationListener implements Player.NotificationCallback {
	SpotifyServiceNotificationListener(SpotifyService3 spotifyService3) {
		this.service = spotifyService3;
	}

	@Override
	public void onPlaybackEvent(PlayerEvent playerEvent) {
		DebugLog.logDebug("SpotifyService", "onPlaybackEvent " + playerEvent.toString());
		switch (playerEvent) {
			case kSpPlaybackNotifyPlay:
				service.changePlayState(true);
				break;
			case kSpPlaybackNotifyPause:
				service.changePlayState(false);
				break;
			case kSpPlaybackNotifyBecameInactive:
				service.pausePlayback();
				break;
			// Every track change calls readPlayerPosition and then updateCurrentTrack on the service, in that
			// order.
			case kSpPlaybackNotifyTrackChanged:
				service.readPlayerPosition();
				service.updateCurrentTrack();
				break;
			case kSpPlaybackNotifyAudioDeliveryDone:
				break;
			case kSpPlaybackNotifyPlaylistChanged:
				service.notifyQueueChanged();
				break;
		}
	}

	final SpotifyService3 service;

	@Override
	public void onPlaybackError(Error error) {
		DebugLog.logDebug("SpotifyService", "onPlaybackError " + error.toString());
		service.getNextMusic();
	}
}
