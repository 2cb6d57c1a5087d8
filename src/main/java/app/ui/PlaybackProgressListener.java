/*
 * Callbacks that a playback source fires on prepare, seek, pause, progress and resume.
 */
package app.ui;

public interface PlaybackProgressListener {

    void onPrepare();

    void onSeekTo(long position);

    void onPause();

    void onProgress(long position);

    void onResume();
}
