/*
 * Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: EventQueue, the
 * SDK's named executor: one worker thread (named after the queue) that runs the queued work in
 * the order of the queue it is given (a priority queue runs higher priorities first). Callers in
 * app.ui import it by name, because app.ui.EventQueue is the app's own listener dispatcher.
 */
package com.flurry.android.sdk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EventQueue<T extends Runnable> extends ThreadPoolExecutor {
    /** The queue holds only T: work is handed in as T (execute), never wrapped. */
    @SuppressWarnings("unchecked")
    protected EventQueue(final String name, TimeUnit unit, BlockingQueue<T> queue) {
        super(1, 1, 0L, unit, (BlockingQueue<Runnable>) (BlockingQueue<?>) queue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        });
    }
}
