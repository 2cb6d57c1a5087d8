package app.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-thread handler the ad internals post their listener calls to.
 */
final class Threads {
    static final Handler handler = new Handler(Looper.getMainLooper());

    private Threads() {
    }
}
