package app.ui;

/** Playback started. */
public class StartEvent extends ProgressEvent {
}
