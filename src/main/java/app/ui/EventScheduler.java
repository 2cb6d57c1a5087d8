/*
 * Process-wide singleton event queue whose pending QueuedEvent items are ordered by
 * PriorityComparator inside a PriorityBlockingQueue with initial capacity 11. The superclass is
 * given milliseconds as its time unit.
 */
package app.ui;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import com.flurry.android.sdk.EventQueue;

public final class EventScheduler extends EventQueue<QueuedEvent> {
    private static EventScheduler instance = null;

    protected EventScheduler() {
        super(EventScheduler.class.getName(), TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(11, new PriorityComparator()));
    }

    public static synchronized EventScheduler getInstance() {
        EventScheduler eventQueue;
        // The static synchronized method already holds the class lock, so this inner block only
        // re-enters it; the instance is created once, on first call.
        synchronized (EventScheduler.class) {
            if (instance == null) {
                instance = new EventScheduler();
            }
            eventQueue = instance;
        }
        return eventQueue;
    }
}
