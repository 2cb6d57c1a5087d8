package app.ui;

/** The player seeked to another position. */
public class SeekEvent extends ProgressEvent {
}
