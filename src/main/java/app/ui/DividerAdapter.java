/*
 * A list item binder that inflates a divider row and puts a title string resource, fixed at
 * construction, into its single text view. createViewHolder and bindViewHolder just forward to the
 * divider-specific methods.
 */
package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class DividerAdapter extends ItemBinder {
    /**
     * setText(int) treats this as a string resource id, so it must name a string resource.
     */
    private int titleResId;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // The cast assumes the holder came from createViewHolder; a holder of any other type
        // throws ClassCastException.
        bindDividerHolder((DividerHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createDividerHolder(parent);
    }

    public DividerAdapter(int titleResId) {
        this.titleResId = titleResId;
    }

    public DividerHolder createDividerHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_rv_divider_layout, parent, false);
        return new DividerHolder(view);
    }

    public void bindDividerHolder(DividerHolder holder) {
        holder.messageView.setText(titleResId);
    }

    static class DividerHolder extends RecyclerView.ViewHolder {
        TextView messageView;
        DividerHolder(View view) {
            super(view);
            messageView = (TextView) view.findViewById(R.id.message);
        }
    }
}
