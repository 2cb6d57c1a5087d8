/*
 * Hands this player's three strings to BroadcastTrackReceiver; all intent parsing is inherited
 * unchanged.
 */
package com.landalor.android.scrobbler;

import app.ui.BroadcastTrackReceiver;

public class AndroidMusicJRTStudioBuildReceiver extends BroadcastTrackReceiver {

    public AndroidMusicJRTStudioBuildReceiver() {
        super("com.jrtstudio.music.playbackcomplete",
                "com.jrtstudio.music",
                "Android Music Player (JRT Studio Build)");
    }

}
