package app.ui.testing;

import app.ui.LocalServerApp;

/**
 * LocalServerApp started as a new process starts it: with no in-memory state left by an earlier
 * test (FreshProcess), and with what the device stored before (beforeStart, for a test's subclass).
 */
public class FreshApp extends LocalServerApp {
    @Override
    public void onCreate() {
        FreshProcess.reset();
        beforeStart();
        super.onCreate();
    }

    /** Writes what an earlier run of the app left on the device (its preferences). */
    protected void beforeStart() {
    }
}
