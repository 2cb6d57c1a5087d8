/*
 * Callbacks for streaming player events: start, buffering, preparation, progress, seeking, track
 * change, error and finish.
 */
package app.ui;

import com.landalor.android.streaming.model.StreamingTrack;

public interface StreamingPlayerListener {

    public void onStarted();
    public void onBuffering();
    public void onPrepared();
    public void onProgressChanged(int progress);
    public void onSeekComplete();
    public void onTrackChanged(StreamingTrack streamingTrack);
    public void onError();
    public void onFinished();

}
