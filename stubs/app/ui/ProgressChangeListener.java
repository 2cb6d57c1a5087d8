/*
 * Stand-in for the playback-progress listener types of the video player SDK whose decompiled code the app carries: ProgressChangeListener, told of position changes. The code overrides it under two shapes
 * (onEvent(Event) or onChange(ChangeEvent)): onEvent hands a change event on to onChange.
 */
package app.ui;

public abstract class ProgressChangeListener implements ProgressListener {
    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onEvent(EventPayload event) {
    }

    public void onEvent(Event event) {
        if (event instanceof ChangeEvent) onChange((ChangeEvent) event);
    }

    public void onChange(ChangeEvent event) {
    }
}
