/* Stand-in for the playback-progress listener types of the video player SDK whose decompiled code the app carries: ProgressChangeEvent, a change of the playback position. */
package app.ui;

public class ProgressChangeEvent extends ChangeEvent {
}
