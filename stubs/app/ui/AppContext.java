/*
 * Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: AppContext, the
 * SDK's process-wide core. postTask runs the task on the SDK's own background thread, one task at
 * a time, in the order posted.
 */
package app.ui;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class AppContext {
    private static AppContext instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AppContext");
            t.setDaemon(true);
            return t;
        }
    });

    private AppContext() {
    }

    public static synchronized AppContext getInstance() {
        if (instance == null) instance = new AppContext();
        return instance;
    }

    public void postTask(Task task) {
        if (task != null) worker.execute(task);
    }
}
