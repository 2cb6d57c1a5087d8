/* Stand-in for the Spotify Android player SDK: the audio controller's listener, told when playback of a track ends or fails (the names the code uses). */
package com.spotify.sdk.android.player;

public interface PlaybackAudioController {
    interface Listener {
        void onPlaybackEnded();

        void onPlaybackError(ErrorType errorType, String message);
    }
}
