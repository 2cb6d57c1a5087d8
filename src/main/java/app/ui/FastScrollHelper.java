package app.ui;

import android.support.v7.widget.RecyclerView;

/**
 * {@link ItemClickSupport} under the name some lists use: setOnScrollListener sets the rows' long-click
 * listener of the list's ItemClickSupport (null removes it).
 */
public final class FastScrollHelper {
    private final ItemClickSupport support;

    private FastScrollHelper(ItemClickSupport support) {
        this.support = support;
    }

    public static FastScrollHelper attach(RecyclerView recyclerView) {
        return new FastScrollHelper(ItemClickSupport.addTo(recyclerView));
    }

    public FastScrollHelper setOnScrollListener(ItemClickSupport.OnItemLongClickListener listener) {
        support.setOnItemLongClickListener(listener);
        return this;
    }
}
