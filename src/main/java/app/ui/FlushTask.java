/*
 * Runnable that flushes the owner's task and logs any exception instead of throwing it, so the
 * thread running it carries on.
 */
package app.ui;

class FlushTask implements Runnable {
    final FlushOwner owner;

    FlushTask(FlushOwner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            this.owner.task.flush();
        } catch (Exception e) {
            AppLogger.debug(e);
        }
    }
}
