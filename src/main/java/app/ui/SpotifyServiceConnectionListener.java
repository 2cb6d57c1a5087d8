/*
 * Listens to the player's audio controller. When playback ends it reads the player position and
 * then updates the current track. On a playback error it calls getNextMusic, but only when
 * autoplay is on.
 */
package app.ui;
import com.spotify.sdk.android.player.ErrorType;
import com.spotify.sdk.android.player.PlaybackAudioController;

class SpotifyServiceConnectionListener implements PlaybackAudioController.Listener {
	SpotifyServiceConnectionListener(SpotifyService3 spotifyService3) {
		this.service = spotifyService3;
	}

	@Override
	public void onPlaybackEnded() {
		service.readPlayerPosition();
		service.updateCurrentTrack();
	}

	@Override
	public void onPlaybackError(ErrorType errorType, String s) {
		if (service.getAutoplay())
			service.getNextMusic();
	}

	final SpotifyService3 service;
}
