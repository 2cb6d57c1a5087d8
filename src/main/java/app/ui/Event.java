package app.ui;

/**
 * An event of the playback-progress event bus (what a ProgressSource tells its listeners).
 */
public class Event {

    private final long time = System.currentTimeMillis();

    /** When the event happened (ms since the epoch). */
    public long getTime() {
        return time;
    }
}
