/*
 * Turns taps and long presses on a RecyclerView's rows into callbacks that carry the row's adapter
 * position. A weakly keyed registry hands back the instance already wired to a list, because each
 * new instance registers its own listeners on that list. The setters store a callback and then
 * rewire the rows already on screen, and a child-attach listener wires rows attached later. Both
 * paths install the same two View listeners, which look up the row's holder only when pressed.
 */
package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Item click and long-click listeners for a RecyclerView: each row attached to the list gets
 * click handlers that report the row's adapter position. One instance per RecyclerView;
 * {@link #addTo(RecyclerView)} returns the existing one.
 */
public class ItemClickSupport {
    /**
     * Keys are held weakly, so a list with no other references can still be collected; every
     * access locks this map because WeakHashMap is not thread-safe.
     */
    private static final Map<RecyclerView, ItemClickSupport> ATTACHED = new WeakHashMap<>();

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * Installed on the row views themselves, so v is a direct child and getChildViewHolder finds
     * its holder. The position is read at click time, so it follows moves and may be
     * RecyclerView.NO_POSITION (-1).
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    /**
     * The callback's boolean goes back to the framework as whether the long press was consumed;
     * with no callback it reports false.
     */
    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return onItemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), v);
            }
            return false;
        }
    };

    /**
     * Wires rows attached after a setter call; a null callback installs nothing here, so only
     * applyToChildren clears handlers.
     */
    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    if (onItemClickListener != null) {
                        view.setOnClickListener(onClickListener);
                    }
                    if (onItemLongClickListener != null) {
                        view.setOnLongClickListener(onLongClickListener);
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
        // Re-registers this instance when the list returns to a window. On detach it removes the
        // entry only if the entry still points to this instance, so a newer instance for the same
        // list is kept.
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                synchronized (ATTACHED) {
                    ATTACHED.put((RecyclerView) v, ItemClickSupport.this);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                synchronized (ATTACHED) {
                    if (ATTACHED.get(v) == ItemClickSupport.this) {
                        ATTACHED.remove(v);
                    }
                }
            }
        });
    }

    /**
     * Lookup and creation share one lock, so two callers cannot both build an instance for one
     * list and register its listeners twice.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        synchronized (ATTACHED) {
            ItemClickSupport support = ATTACHED.get(view);
            if (support == null) {
                support = new ItemClickSupport(view);
                ATTACHED.put(view, support);
            }
            return support;
        }
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        applyToChildren();
        return this;
    }

    /** A null listener removes long-click handling from the rows. */
    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        applyToChildren();
        return this;
    }

    /**
     * Covers rows that were already attached, which the child-attach listener has passed. Setting
     * a long-click listener makes a view long-clickable and clearing it does not undo that, so the
     * flag is reset explicitly.
     */
    private void applyToChildren() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            child.setOnClickListener(onItemClickListener != null ? onClickListener : null);
            if (onItemLongClickListener != null) {
                child.setOnLongClickListener(onLongClickListener);
            } else {
                child.setOnLongClickListener(null);
                child.setLongClickable(false);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
