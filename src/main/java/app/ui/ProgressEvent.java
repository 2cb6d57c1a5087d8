package app.ui;

/**
 * A playback progress event: StartEvent, SeekEvent or ChangeEvent.
 */
public class ProgressEvent extends Event {
}
