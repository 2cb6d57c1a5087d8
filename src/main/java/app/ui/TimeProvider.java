package app.ui;

/**
 * Wall-clock time for analytics snapshots: the network-corrected time of NetworkTime (SNTP, then
 * the last server Date header, then the device clock).
 */
public final class TimeProvider {

    private static volatile boolean initialized;

    private TimeProvider() {
    }

    /** Loads the stored clock offset, if any, so the first now() is already corrected. */
    public static void ensureInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;
        android.content.Context context = BaseApplication.getAppContext();
        if (context != null && !NetworkClock.isInitialized()) {
            NetworkClock.builder().withContext(context);
        }
    }

    /** Milliseconds since the epoch. */
    public static long now() {
        return NetworkTime.getCurrentTime().getTime();
    }
}
