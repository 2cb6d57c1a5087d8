/*
 * Defines a video player. A source is given with setup or setVideoMPD, then prepare, play, pause
 * and seekTo drive playback. Getters report position, duration, buffering, width and state, and
 * setters cover volume, mute, full screen, the controls anchor and an ad container.
 */
package app.ui;

import android.net.Uri;
import android.view.View;

public interface VideoPlayer
{
    void setup(Uri uri);
    
    com.facebook.ads.AuX getAdContainer();
    
    int getBufferedPercent();
    
    int getCurrentPosition();
    
    int getDuration();
    
    VideoState getVideoState();
    
    float getRequestedVolume();

    long getVideoPosition();

    int getVideoWidth();
    
    void pause();
    
    void play();
    
    void prepare();
    
    void seekTo(final int p0);
    
    void setAdContainer(final com.facebook.ads.AuX p0);
    
    void setControlsAnchorView(final View p0);
    
    void setFullScreen(final boolean p0);
    
    void setMuted(final boolean p0);
    
    void setRequestedVolume(final float p0);
    
    void setVideoMPD(final String p0);
    
    void setVideoStateChangeListener(final EqualizerListener p0);
}
