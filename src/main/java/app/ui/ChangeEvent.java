package app.ui;

/**
 * A playback progress change, delivered to ProgressChangeListener.onChange.
 */
public class ChangeEvent extends ProgressEvent {
}
