/* Stand-in for the Spotify Android player SDK: Error, a playback error. */
package com.spotify.sdk.android.player;

public enum Error {
    kSpErrorOk, kSpErrorFailed, kSpErrorNeedsPremium, kSpErrorNotActiveDevice, kSpErrorUninitialized, UNKNOWN
}
