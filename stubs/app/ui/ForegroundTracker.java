/*
 * Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: ForegroundTracker,
 * which holds when the app last came to the foreground. The stand-in SDK watches no activities, so
 * no start is recorded (0), and callers skip their foreground time.
 */
package app.ui;

public final class ForegroundTracker {
    private static ForegroundTracker instance;

    /** Wall-clock time (ms) the app last came to the foreground; 0 while none is recorded. */
    public volatile long foregroundStartMillis;

    private ForegroundTracker() {
    }

    public static synchronized ForegroundTracker getInstance() {
        if (instance == null) instance = new ForegroundTracker();
        return instance;
    }
}
