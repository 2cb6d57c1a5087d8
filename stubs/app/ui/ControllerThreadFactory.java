/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: the thread factory of the controller's single background thread. */
package app.ui;

import java.util.concurrent.ThreadFactory;

class ControllerThreadFactory implements ThreadFactory {
    private final MoatController controller;

    ControllerThreadFactory(MoatController controller) {
        this.controller = controller;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MoatController");
        thread.setDaemon(true);
        return thread;
    }
}
