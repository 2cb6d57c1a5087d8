package app.ui;

/** State of a video player (VideoPlayer.getVideoState()). */
public enum PlaybackState2 {
    IDLE,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    COMPLETED,
    ERROR
}
