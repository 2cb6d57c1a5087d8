/*
 * Runnable whose run calls load on the manager, passing the manager's request.response as read at
 * run time.
 */
package app.ui;

final class AdLoadTask implements Runnable {
    private AdRequestManager controller;

    AdLoadTask(AdRequestManager adRequestManager) {
        this.controller = adRequestManager;
    }

    @Override
    public final void run() {
        this.controller.load(this.controller.request.response);
    }
}
