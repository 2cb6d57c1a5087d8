package app.ui;

import android.support.v7.widget.RecyclerView;

/**
 * {@link ItemClickSupport} under the name some lists use: setAdapterListener sets the rows' long-click
 * listener of the list's ItemClickSupport (null removes it).
 */
public final class FastScrollerHelper {
    private final ItemClickSupport support;

    private FastScrollerHelper(ItemClickSupport support) {
        this.support = support;
    }

    public static FastScrollerHelper attach(RecyclerView recyclerView) {
        return new FastScrollerHelper(ItemClickSupport.addTo(recyclerView));
    }

    public FastScrollerHelper setAdapterListener(ItemClickSupport.OnItemLongClickListener listener) {
        support.setOnItemLongClickListener(listener);
        return this;
    }
}
