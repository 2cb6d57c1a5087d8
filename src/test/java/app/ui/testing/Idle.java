package app.ui.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper of a Robolectric test until a condition holds, while the app's background
 * threads (AsyncTasks, executors, HTTP calls to the local API server) do their work.
 */
public final class Idle {
    private Idle() {
    }

    /** Idles the main looper until the condition is true; fails after about 20 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
