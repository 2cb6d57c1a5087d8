/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: FlushOwner, the owner of the task a FlushTask flushes. */
package app.ui;

class FlushOwner {
    final Flushable task;

    FlushOwner(Flushable task) {
        this.task = task;
    }

    interface Flushable {
        void flush() throws Exception;
    }
}
