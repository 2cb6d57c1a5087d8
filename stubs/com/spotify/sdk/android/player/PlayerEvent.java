/* Stand-in for the Spotify Android player SDK: PlayerEvent, a playback notification. */
package com.spotify.sdk.android.player;

public enum PlayerEvent {
    kSpPlaybackNotifyPlay, kSpPlaybackNotifyPause, kSpPlaybackNotifyTrackChanged, kSpPlaybackNotifyNext,
    kSpPlaybackNotifyPrev, kSpPlaybackNotifyBecameActive, kSpPlaybackNotifyBecameInactive,
    kSpPlaybackNotifyAudioDeliveryDone, kSpPlaybackNotifyPlaylistChanged, UNKNOWN
}
