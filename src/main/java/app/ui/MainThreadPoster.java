/*
 * Runnable that posts a MainThreadTask, built from itself, to the main looper so the work runs on
 * the UI thread; a posting error is logged.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

class MainThreadPoster implements Runnable {

    final TrackerOwner owner;

    MainThreadPoster(TrackerOwner trackerOwner) {
        this.owner = trackerOwner;
    }

    @Override
    public void run() {
        try {
            new Handler(Looper.getMainLooper()).post(new MainThreadTask(this));
        } catch (Exception e) {
            AppLogger.debug(e);
        }
    }
}
