/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: the thread factory of the controller's single background thread. */
package app.ui;

import java.util.concurrent.ThreadFactory;

class ControllerThreadFactory implements ThreadFactory {
    ControllerThreadFactory(MoatController controller) {
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MoatController");
        thread.setDaemon(true);
        return thread;
    }
}
