/*
 * Wraps an Android Handler so that posted runnables and the message callback are referenced only
 * weakly from the message queue. Each posted runnable goes into a RunnableTask that holds only
 * weak references, while the strong reference lives in a RunnableNode linked in before head. That
 * chain keeps runnables alive while this WeakHandler is reachable. When a task runs, it unlinks
 * its node and then runs the runnable if it still exists; messages go straight to the inner
 * CallbackHandler, whose weak callback is this object.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WeakHandler implements Handler.Callback {
    /**
     * One lock shared by all nodes, so list edits from different threads are serialized.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Sentinel with no runnable; new nodes are linked in just before it.
     */
    final RunnableNode head = new RunnableNode(lock, null);
    private final Handler.Callback callback = this;
    private final CallbackHandler handler;

    /**
     * Default constructor associates this handler with the
     * {@link Looper} for the current thread.
     *
     * If this thread does not have a looper, this handler will not be able to receive messages
     * so an exception will be thrown.
     */
    public WeakHandler() {
        handler = new CallbackHandler(new WeakReference<Handler.Callback>(callback));
    }

    /**
     * Constructor associates this handler with the given {@link Looper}.
     */
    public WeakHandler(Looper looper) {
        handler = new CallbackHandler(looper, new WeakReference<Handler.Callback>(callback));
    }

    /**
     * Queues the wrapper task rather than the runnable, so the queue holds the runnable only
     * weakly.
     */
    public final boolean postWeakly(Runnable runnable) {
        return handler.post(wrapRunnable(runnable));
    }

    public final boolean postDelayedWeakly(Runnable runnable, long delayMillis) {
        return handler.postDelayed(wrapRunnable(runnable), delayMillis);
    }

    /**
     * Plain post and postDelayed use the weak variants.
     */
    public final boolean post(Runnable runnable) {
        return postWeakly(runnable);
    }

    public final boolean postDelayed(Runnable runnable, long delayMillis) {
        return postDelayedWeakly(runnable, delayMillis);
    }

    /**
     * Message calls go directly to the inner handler without any wrapping.
     */
    public final boolean sendMessage(Message msg) {
        return handler.sendMessage(msg);
    }

    public final boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        return handler.sendMessageDelayed(msg, delayMillis);
    }

    public final void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public final void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }

    public final boolean hasMessages(int what) {
        return handler.hasMessages(what);
    }

    /**
     * Obtained messages target the inner handler, so sending them reaches CallbackHandler.
     */
    public final Message obtainMessage() {
        return Message.obtain(handler);
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(handler, what);
    }

    public final Message obtainMessage(int what, Object obj) {
        return Message.obtain(handler, what, obj);
    }

    public final Message obtainMessage(int what, int arg1, int arg2) {
        return Message.obtain(handler, what, arg1, arg2);
    }

    /**
     * Rejects null, then links a node that holds the runnable strongly into the list before
     * returning the task that references it weakly.
     */
    private RunnableTask wrapRunnable(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException("Runnable can't be null");

        // Create node containing the runnable
        RunnableNode node = new RunnableNode(lock, runnable);

        // Insert in the list
        head.insertAfter(node);

        return node.task;
    }

    /**
     * Messages are accepted but ignored; CallbackHandler also discards the returned false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    static class RunnableTask implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<RunnableNode> nodeRef;

        RunnableTask(WeakReference<Runnable> runnableRef, WeakReference<RunnableNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            // The runnable is fetched into a local before the node is unlinked, since unlinking
            // drops the list's strong path to it; if the WeakHandler was already collected, both
            // may be null and nothing runs.
            Runnable runnable = runnableRef.get();
            RunnableNode node = nodeRef.get();
            if (node != null)
                node.unlink();
            if (runnable != null)
                runnable.run();
        }
    }

    // Double-Linked list node under a lock
    static class RunnableNode {
        RunnableNode next;
        RunnableNode previous;

        final Runnable runnable;
        final RunnableTask task;

        Lock lock;

        public RunnableNode(Lock lock, Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            task = new RunnableTask(new WeakReference<Runnable>(runnable), new WeakReference<RunnableNode>(this));
        }

        /**
         * Joins the neighbours around this node and clears its own links under the shared lock; a
         * second call finds both links null and changes nothing.
         */
        public RunnableTask unlink() {
            lock.lock();
            try {
                if (next != null)
                    next.previous = previous;
                if (previous != null)
                    previous.next = next;
                next = null;
                previous = null;
            } finally {
                lock.unlock();
            }
            return task;
        }

        /**
         * Links node immediately before this one. With head alone, head.previous becomes node and
         * node.next becomes head; a second insert places the new node between the first one and
         * head, so head.previous is the newest node still linked.
         */
        public void insertAfter(RunnableNode node) {
            lock.lock();
            try {
                if (previous != null)
                    previous.next = node;
                node.previous = previous;
                previous = node;
                node.next = this;
            } finally {
                lock.unlock();
            }
        }
    }

    static class CallbackHandler extends Handler {
        private final WeakReference<Handler.Callback> callbackRef;

        /**
         * Without a callback reference, handleMessage drops every message.
         */
        CallbackHandler() {
            callbackRef = null;
        }

        CallbackHandler(WeakReference<Handler.Callback> callbackRef) {
            this.callbackRef = callbackRef;
        }

        CallbackHandler(Looper looper, WeakReference<Handler.Callback> callbackRef) {
            super(looper);
            this.callbackRef = callbackRef;
        }

        /**
         * Messages are dropped once the callback has been collected.
         */
        @Override
        public void handleMessage(Message msg) {
            if (callbackRef == null)
                return;
            Handler.Callback callback = callbackRef.get();
            if (callback == null)
                return;
            callback.handleMessage(msg);
        }
    }
}
