/*
 * Describes one row: how to create its view holder, how to bind it, and which view type it
 * reports.
 */
package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class ItemBinder<T extends RecyclerView.ViewHolder> {

  public abstract T createViewHolder(ViewGroup parent);

  public abstract void bindViewHolder(T viewHolder);

  public abstract int getViewType();

}
