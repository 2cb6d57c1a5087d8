/*
 * Stand-in for the Spotify Android player SDK: Spotify, which hands out the player. A config that
 * holds an access token (the signed-in account's) gets the plain SpotifyPlayer, which plays
 * nothing; without a token the observer hears an error.
 */
package com.spotify.sdk.android.player;

import android.text.TextUtils;

public final class Spotify {
    private Spotify() {
    }

    public static SpotifyPlayer getPlayer(Config config, Object owner, SpotifyPlayer.InitializationObserver observer) {
        if (TextUtils.isEmpty(config.accessToken)) {
            observer.onError(new IllegalStateException("no access token"));
            return null;
        }
        SpotifyPlayer player = new SpotifyPlayer();
        observer.onInitialized(player);
        return player;
    }

    /** The plain player holds no native resources, so there is nothing to release. */
    public static void destroyPlayer(Object owner) {
    }
}
