/* Stand-in for the playback-progress listener types of the video player SDK whose decompiled code the app carries: ProgressBindable, a view that follows a progress source. */
package app.ui;

public interface ProgressBindable {
    void bind(ProgressSource source);
}
