package app.ui;

/**
 * Listener of the progress bus for StartEvents (its sibling ProgressSeekListener takes
 * SeekEvents).
 */
public abstract class ProgressStartListener implements ProgressListener {

    public abstract void onEvent(ProgressEvent event);

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onEvent(EventPayload event) {
    }
}
