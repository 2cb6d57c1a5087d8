/*
 * Base for one Picasso image request bound to a target. It keeps the request, memory and network
 * policies, error fallback, tag and fade flag, and subclasses handle the result through onSuccess
 * and onError. The target is held only weakly, through an ActionReference registered on
 * REFERENCE_QUEUE. Once the target is collected, a poller of that queue receives the reference
 * and, through its action field, finds the action to drop. Cancellation only sets a flag, which
 * users of the action must check.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public abstract class PicassoAction<T> {
    /**
     * Picasso keeps its own queue package-private, so collected targets of these actions are
     * enqueued here instead.
     */
    public static final ReferenceQueue<Object> REFERENCE_QUEUE = new ReferenceQueue<>();

    public final Picasso picasso;
    public final Request request;
    /**
     * Null when no target was given. get() also returns null once the target has been collected,
     * so getTarget can yield null either way.
     */
    final WeakReference<T> target;
    final boolean noFade;
    public final int memoryPolicy;
    final int networkPolicy;
    final int errorResId;
    final Drawable errorDrawable;
    final String tag;
    final Object tagObject;

    boolean cancelled;
    boolean complete;

    PicassoAction(Picasso picasso, T target, Request request, int memoryPolicy, int networkPolicy,
                  int errorResId, Drawable errorDrawable, String key, Object tagObject, boolean noFade) {
        this.picasso = picasso;
        this.request = request;
        this.target = target == null ? null : new ActionReference<>(this, target, REFERENCE_QUEUE);
        this.memoryPolicy = memoryPolicy;
        this.networkPolicy = networkPolicy;
        this.noFade = noFade;
        this.errorResId = errorResId;
        this.errorDrawable = errorDrawable;
        this.tag = key;
        // Without an explicit tag object the action itself becomes the tag, so getTagObject never
        // returns null.
        this.tagObject = tagObject == null ? this : tagObject;
    }

    public void cancel() {
        cancelled = true;
    }

    Request getRequest() {
        return request;
    }

    public T getTarget() {
        return target == null ? null : target.get();
    }

    public String getTag() {
        return tag;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isComplete() {
        return complete;
    }

    int getMemoryPolicy() {
        return memoryPolicy;
    }

    int getNetworkPolicy() {
        return networkPolicy;
    }

    public abstract void onSuccess(Bitmap bitmap, Picasso.LoadedFrom from);

    public abstract void onError();

    public Picasso getPicasso() {
        return picasso;
    }

    Picasso.Priority getLoadFrom() {
        // Reads the priority recorded on the Request.
        return request.priority;
    }

    Object getTagObject() {
        return tagObject;
    }

    /**
     * Weak reference that also carries its owning action, so a reference taken from the queue
     * leads back to the action whose target was collected.
     */
    public static class ActionReference<M> extends WeakReference<M> {
        public final PicassoAction action;

        public ActionReference(PicassoAction action, M referent, ReferenceQueue<? super M> q) {
            super(referent, q);
            this.action = action;
        }
    }
}
