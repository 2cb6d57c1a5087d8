/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: MediaHandler, which tracks an ad's video. */
package app.ui;

import android.media.MediaPlayer;
import android.view.View;

import java.util.Map;

public interface MediaHandler {
    boolean handleVideo(Map<String, String> attributes, MediaPlayer player, View adView);

    void setMuted(boolean muted);

    void onEvent(MediaEvent event);
}
