package app.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Class containing {@link RecyclerView} item holder for row data
 *
 */
public class RecyclerItemHolder extends RecyclerView.ViewHolder {

    public RowData holder;

    /**
     * The same RowData object serves as both the ViewHolder's itemView and the holder field.
     */
    public RecyclerItemHolder(RowData itemView) {
        super(itemView);
        holder = itemView;
    }
}
