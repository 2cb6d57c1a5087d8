package app.ui;

import android.content.Context;

/**
 * The player's settings, read where the player keeps its own (its queue and modes): the "Music"
 * preferences of MediaPlaybackService, through SpotifyHelper.loadInt.
 */
public final class PlaybackSettings {
    private PlaybackSettings() {
    }

    /** Spotify is on as a source of playback: it is, unless its setting was turned to 0. */
    public static boolean isSpotifyEnabled() {
        Context context = MxmApplication.getAppInstance();
        return context != null && SpotifyHelper.loadInt(context, "spotify_enabled", 1) != 0;
    }
}
