package app.ui;

import android.support.v7.widget.RecyclerView;

/**
 * {@link ItemClickSupport} under the name some lists use: setListener sets the rows' long-click
 * listener of the list's ItemClickSupport (null removes it).
 */
public final class RecyclerViewSupport {
    private final ItemClickSupport support;

    private RecyclerViewSupport(ItemClickSupport support) {
        this.support = support;
    }

    public static RecyclerViewSupport attach(RecyclerView recyclerView) {
        return new RecyclerViewSupport(ItemClickSupport.addTo(recyclerView));
    }

    public RecyclerViewSupport setListener(ItemClickSupport.OnItemLongClickListener listener) {
        support.setOnItemLongClickListener(listener);
        return this;
    }
}
