/* Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: PriorityComparator, the order of the SDK's prioritized executor (higher priority first). */
package app.ui;

import java.util.Comparator;

public final class PriorityComparator implements Comparator<QueuedEvent> {
    @Override
    public int compare(QueuedEvent a, QueuedEvent b) {
        return b.priority < a.priority ? -1 : (b.priority == a.priority ? 0 : 1);
    }
}
