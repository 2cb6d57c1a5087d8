/*
 * A callback that receives numeric progress updates and event payloads.
 */
package app.ui;

public interface ProgressListener {
    public void onProgress(double progress);

    public void onEvent(EventPayload event);
}
