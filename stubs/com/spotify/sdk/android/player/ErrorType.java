/* Stand-in for the Spotify Android player SDK: ErrorType, the kind of a playback error told to the audio controller listener. */
package com.spotify.sdk.android.player;

public enum ErrorType {
    ERROR_UNKNOWN, ERROR_PLAYBACK, ERROR_AUDIO_DELIVERY, ERROR_LOGIN
}
