/* Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: QueuedEvent, an event waiting in the SDK's prioritized executor. */
package app.ui;

public class QueuedEvent implements Runnable {
    public final int priority;
    private final Runnable work;

    public QueuedEvent(int priority, Runnable work) {
        this.priority = priority;
        this.work = work;
    }

    @Override
    public void run() {
        if (work != null) work.run();
    }
}
