/*
 * Controller whose switch state, enabled flag, sample rate and listener queue are static, so every
 * instance shares them. The first construction creates a single-thread executor and submits one
 * InitTask. That task's StateChangeHandler later writes the shared state and notifies the queued
 * listeners. Later constructions find the executor already set and start nothing. Listeners added
 * before a state change wait in the queue and are pruned on each add.
 */
package app.ui;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

class MoatController implements Controller {

    // Thread-safe executor management using AtomicReference
    private static final AtomicReference<ExecutorService> executorHolder =
            new AtomicReference();

    // Thread-safe collections and state management
    final static Queue<StateListener> listeners = new ConcurrentLinkedQueue();
    static volatile SwitchState state = SwitchState.OFF;
    static volatile boolean enabled = false;
    static volatile int sampleRate = 200; // Default sample rate

    MoatController(FetchSource fetchSource) {
        final ExecutorService currentExecutor = executorHolder.get();
        if (currentExecutor == null) {
            // Single background thread for the initialization task
            final ExecutorService newExecutor = Executors.newSingleThreadExecutor(new ControllerThreadFactory(this));

            // compareAndSet ensures that, among racing constructors, only the one that installs
            // its executor submits the InitTask.
            if (executorHolder.compareAndSet(null, newExecutor)) {
                executorHolder.get().submit(
                        new InitTask(
                                "INM",
                                fetchSource,
                                new StateChangeHandler(this)
                        )
                );
            }
        }
    }

    /**
     * Holds the same queue lock as StateChangeHandler, so pruning and notifying never interleave.
     * Example: if 17 listeners remain after expiry removal, the five at the head, which were added
     * earliest, are removed and 12 remain.
     */
    final void pruneListeners() {
        synchronized (listeners) {
            final long currentTime = System.currentTimeMillis();
            Iterator<StateListener> iterator = listeners.iterator();

            while (iterator.hasNext()) {
                StateListener listener = iterator.next();
                // Remove expired listeners or those older than 5 minutes
                if (listener.isExpired() ||
                        (currentTime - listener.getTimestamp()) >= 300000L) {
                    iterator.remove();
                }
            }

            // Once the queue is full, drop the five oldest listeners
            if (listeners.size() >= 15) {
                for (int i = 0; i < 5; i += 1) {
                    listeners.remove();
                }
            }
        }
    }

    @Override
    public SwitchState getState() {
        return state;
    }

    @Override
    public void addListener(StateListener listener) {
        // Pruning runs before the add, so a new listener is never dropped by the size cap in the
        // same call.
        pruneListeners();
        listeners.add(listener);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }
}
