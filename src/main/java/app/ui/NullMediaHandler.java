/*
 * MediaHandler stub that ignores mute changes and events and returns false for every video,
 * whatever attributes, player or view it receives.
 */
package app.ui;

import android.media.MediaPlayer;
import android.view.View;

import java.util.Map;

class NullMediaHandler implements MediaHandler {
    @Override
    public boolean handleVideo(Map<String, String> attributes, MediaPlayer player, View adView) {
        return false;
    }

    @Override
    public void setMuted(boolean muted) {
    }

    @Override
    public void onEvent(MediaEvent event) {
    }
}
