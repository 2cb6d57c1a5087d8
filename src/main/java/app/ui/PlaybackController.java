/*
 * Contract for a playback source that the lyrics UI subscribes to and queries. Listeners get
 * progress callbacks, and the queries report preparation, loading, seeking and the current
 * position in milliseconds. ActivityType pairs each screen constant with a fixed integer.
 */
package app.ui;

public interface PlaybackController {

    public enum ActivityType {
        MXM_ACTIVITY(0),
        PLBL_ACTIVITY(1),
        MUSICID_ACTIVITY(2),
        LYRICS_ACTIVITY(3),
        APPWIDGET_PLAYER(4),
        EXTERNAL_NOTIFICATION_ACTIVITY(5),
        LOCKSCREEN_ACTIVITY(6),
        LEARN_A_SONG(7),
        VIDEO_ACTIVITY(8);

        private int value;

        ActivityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    void addListener(PlaybackProgressListener p);

    void removeListener(PlaybackProgressListener p);

    boolean isPrepared();

    boolean isLoading();

    long getCurrentPositionMs();

    LyricsMaster getPlaybackInfo();

    boolean isSeeking();
}
