package app.ui;

/**
 * The playback progress that the progress views (LyricsProgressBar, PlaybackProgressView) show:
 * duration and position in ms, and the registries through which it tells them of changes.
 */
public interface ProgressSource {

    int getDuration();

    int getPosition();

    /** Listeners of start, seek and change events. */
    ListenerRegistry<ProgressListener, ProgressEvent> getListeners();

    /** Listeners of every event, resets included. */
    ListenerRegistry<Object, Event> getEventDispatcher();
}
