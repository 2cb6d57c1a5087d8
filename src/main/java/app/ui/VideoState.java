package app.ui;

/** State of a video player (VideoPlayer.getVideoState()). */
public enum VideoState {
    IDLE,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    COMPLETED,
    ERROR
}
