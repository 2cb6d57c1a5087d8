package app.ui;

/**
 * Callbacks for the play, pause and stop control actions.
 */
public interface StreamingControlListener {
    public void onPlay();
    public void onPause();
    public void onStop();
}
