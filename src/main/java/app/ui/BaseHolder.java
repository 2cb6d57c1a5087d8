/*
 * Base for view holders: it pairs a non-null context of type T with the inflated root view, and a
 * null for either throws IllegalArgumentException.
 */
package app.ui;

import android.content.Context;
import android.view.View;

public abstract class BaseHolder<T extends Context> {

    private T context;

    private View root;

    public BaseHolder(T context, final View root) {
        if (root == null) {
            throw new IllegalArgumentException("root == null");
        }

        if (context == null) {
            throw new IllegalArgumentException("activity == null");
        }

        this.context = context;
        this.root = root;
    }

    public T getContext() {
        return context;
    }

    public View getRoot() {
        return root;
    }

    /**
     * Subclasses may override this to point at an inner view, while getRoot returns the root as
     * passed.
     */
    public View getRootView() {
        return root;
    }
}
