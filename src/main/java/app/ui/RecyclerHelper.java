package app.ui;

import android.support.v7.widget.RecyclerView;

/**
 * {@link ItemClickSupport} under the name some lists use: setOnScrollListener sets the rows' long-click
 * listener of the list's ItemClickSupport (null removes it).
 */
public final class RecyclerHelper {
    private final ItemClickSupport support;

    private RecyclerHelper(ItemClickSupport support) {
        this.support = support;
    }

    public static RecyclerHelper create(RecyclerView recyclerView) {
        return new RecyclerHelper(ItemClickSupport.addTo(recyclerView));
    }

    public RecyclerHelper setOnScrollListener(ItemClickSupport.OnItemLongClickListener listener) {
        support.setOnItemLongClickListener(listener);
        return this;
    }
}
