/*
 * Turns this player's play-state broadcasts into a TrackInfo by reading track, artist and album
 * from namespaced extras, without calling the base parser.
 */
package com.landalor.android.scrobbler;

import android.content.Context;
import android.os.Bundle;

import app.ui.BroadcastTrackReceiver;

public class AmazonMusicReceiver extends BroadcastTrackReceiver
{

    public AmazonMusicReceiver()
    {
        super("com.amazon.mp3.playstatechanged", "com.amazon.mp3", "Amazon Music");
    }

    @Override
    public void processIntent(Context context, String action, Bundle extras)
            throws IllegalArgumentException {

        // A null Bundle leaves trackInfo as it was.
        if (extras == null) {
            return;
        }

        try {

            String track = extras.getString("com.amazon.mp3.track");
            String artist = extras.getString("com.amazon.mp3.artist");
            String album = extras.getString("com.amazon.mp3.album");

            // Every parsed broadcast is marked as playing, with hasPlayingFlag set alongside it;
            // missing fields stay null.
            trackInfo = new TrackInfo(track, artist, album);
            trackInfo.playing = true;
            trackInfo.hasPlayingFlag = true;

        } catch (Exception e) {
            // Failures are printed and swallowed instead of reaching the caller.
            e.printStackTrace();
        }

    }
}
