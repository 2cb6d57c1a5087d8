/*
 * Stand-in for the Spotify Android player SDK: the network state the app hands to the player.
 */
package com.spotify.sdk.android.player;

public enum Connectivity {
    OFFLINE,
    MOBILE,
    WIRELESS
}
