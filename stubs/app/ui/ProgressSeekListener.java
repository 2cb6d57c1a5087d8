/* Stand-in for the playback-progress listener types of the video player SDK whose decompiled code the app carries: ProgressSeekListener, told when playback seeks. */
package app.ui;

public abstract class ProgressSeekListener implements ProgressListener {

    public abstract void onEvent(ProgressEvent event);

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onEvent(EventPayload event) {
    }
}
