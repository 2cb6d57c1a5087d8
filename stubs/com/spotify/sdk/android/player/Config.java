/* Stand-in for the Spotify Android player SDK: Config, what a player is asked for with (the account's access token). */
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final String accessToken;

    public Config(Context context, String accessToken) {
        this.accessToken = accessToken;
    }
}
