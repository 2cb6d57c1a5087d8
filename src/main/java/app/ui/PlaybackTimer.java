/*
 * Wall-clock PlaybackController that reports its position as a stored offset plus the time elapsed
 * since startTime. It drives one PlaybackProgressListener through start and pause. It holds a
 * single listener, so addListener replaces any earlier one. Buffering is only a flag, set through
 * setBuffering and cleared by reset.
 */
package app.ui;

public class PlaybackTimer implements PlaybackController {

    private PlaybackProgressListener listener;

    public long startTime = System.currentTimeMillis();

    private long position;

    @Override
    public void addListener(PlaybackProgressListener p) {
        this.listener = p;
    }

    @Override
    public void removeListener(PlaybackProgressListener p) {
        this.listener = null;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public long getCurrentPositionMs() {
        return getElapsedMs();
    }

    @Override
    public LyricsMaster getPlaybackInfo() {
        return null;
    }

    @Override
    public boolean isSeeking() {
        return false;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Fires onPrepare, then onResume, then onProgress with the stored offset, in that order; it
     * does nothing when no listener is set.
     */
    public synchronized void start() {
        if (listener != null) {
            listener.onPrepare();
            listener.onResume();
            listener.onProgress(position);
        }
    }

    private boolean buffering;

    public synchronized void pause() {
        if (listener != null) {
            listener.onPause();
        }
    }

    public void reset() {
    	buffering = false;
        startTime = System.currentTimeMillis();
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public long getPosition() {
        return position;
    }

    public long getElapsedMs() {
        // Example: after setPosition(5000) and reset(), a call 2000 ms later returns 7000; pause
        // does not stop this clock, and reset keeps the offset.
        return getPosition() + (System.currentTimeMillis() - startTime);
    }
}
