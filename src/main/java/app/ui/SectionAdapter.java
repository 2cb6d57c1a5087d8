/*
 * Base adapter laying out an optional header row, the data rows and an optional footer row, with
 * subclasses supplying the data count, layouts and holders. getItemViewType classifies a position
 * as header (first), footer (last) or item, and both view holder creation and binding switch on
 * that type. Item rows get a data index shifted down by one when a header exists.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class SectionAdapter<VH extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter {

  @Override
  public VH onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    switch (viewType) {
      case Type.HEADER: {
        View v = inflater.inflate(getHeaderLayoutRes(), parent, false);
        return createHeaderHolder(v);
      }
      case Type.FOOTER: {
        View v;
        // A nonzero spacer height replaces the footer layout with an empty View of that height
        // spanning the parent's width.
        if (getSpacerHeight(parent.getContext()) != 0) {
          v = new View(parent.getContext());
          v.setLayoutParams(new RecyclerView.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, getSpacerHeight(parent.getContext())));
        } else {
          v = inflater.inflate(getFooterLayoutRes(), parent, false);
        }

        return createFooterHolder(v);
      }
      default: {
        View v = inflater.inflate(getItemLayoutRes(), parent, false);
        return createItemHolder(v);
      }
    }
  }

  protected int getSpacerHeight(Context context) {
    return 0;
  }

  @Override
  public int getItemCount() {
    // With header and footer both enabled and 3 data rows, this gives 5 positions.
    return (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0) + getDataCount();
  }

  protected VH createHeaderHolder(View v) {
    return createItemHolder(v);
  }

  protected int getHeaderLayoutRes() {
    return 0;
  }

  protected void bindHeader(VH holder) {
    // Override me
  }

  protected int getFooterLayoutRes() {
    return 0;
  }

  protected VH createFooterHolder(View v) {
    return createItemHolder(v);
  }

  protected void bindFooter(VH holder) {
    // Override me
  }

  protected abstract int getDataCount();

  protected abstract int getItemLayoutRes();

  protected abstract VH createItemHolder(View v);

  protected abstract void bindItem(VH holder, int i);

  @Override
  @SuppressWarnings("unchecked")
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
    switch (getItemViewType(i)) {
      case Type.ITEM:
        // Subtracting the header keeps data indices zero-based: position 1 binds data index 0 when
        // a header exists.
        bindItem((VH) holder, hasHeader() ? i - 1 : i);
        break;
      case Type.HEADER:
        bindHeader((VH) holder);
        break;
      case Type.FOOTER:
        bindFooter((VH) holder);
        break;
      default:
        break;
    }
  }

  protected boolean hasHeader() {
    return false;
  }

  protected boolean hasFooter() {
    return false;
  }

  @Override
  public int getItemViewType(int i) {
    // Header is tested first; with both enabled and no data rows, position 0 is the header and
    // position 1 the footer.
    if (hasHeader() && i == 0) {
      return Type.HEADER;
    }
    if (hasFooter() && i == getItemCount() - 1) {
      return Type.FOOTER;
    }
    return Type.ITEM;
  }

  private class Type {
    private static final int ITEM = 0;
    private static final int HEADER = 1;
    private static final int FOOTER = 2;
  }

}
