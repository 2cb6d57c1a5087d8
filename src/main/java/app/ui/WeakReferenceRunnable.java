/*
 * Base for runnables that keep their target weakly; get returns null once the target is collected.
 */
package app.ui;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceRunnable<T> implements Runnable {
    private WeakReference<T> referent;

    protected WeakReferenceRunnable(T referent) {
        this.referent = new WeakReference<T>(referent);
    }

    public T get() {
        return referent.get();
    }
}
