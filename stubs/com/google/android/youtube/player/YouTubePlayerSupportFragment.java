/*
 * Stand-in for the YouTube Android Player API: YouTubePlayerSupportFragment. The YouTube app's player service is not on this device:
 * initialize answers SERVICE_MISSING through the listener's onInitializationFailure, on the main
 * thread, and no player is made.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationFailure(YouTubePlayerSupportFragment.this, YouTubeInitializationResult.SERVICE_MISSING);
            }
        });
    }
}
