package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list row that can be selected through a SelectionManager (the lyric lines of StarkView).
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    protected final SelectionManager selectionManager;
    private boolean selected;

    public BaseViewHolder(View itemView, SelectionManager selectionManager) {
        super(itemView);
        this.selectionManager = selectionManager;
    }

    /** Shows the row as selected or not; subclasses change its look. */
    public void setSelected(boolean selected) {
        this.selected = selected;
        itemView.setActivated(selected);
    }
}
