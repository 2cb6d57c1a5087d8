/*
 * Shows one RecyclerView row per registered ItemBinder, ordered by the ascending integer key each
 * binder was added under, so a row's position is its key's rank in the sorted map. Adding,
 * replacing or removing a binder updates the map and, unless told not to, sends the item
 * notification for that rank. Holders are created by the binder whose getViewType matches, and
 * binding goes to the binder at the position.
 */
package app.ui;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class BinderMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Sorted by key, so iteration order is row order: keys 9, 2 and 5 give rows 2, 5, 9. The map
   * rejects null keys and values, so adding a null binder throws.
   */
  private ConcurrentSkipListMap<Integer, ItemBinder> bindersByType = new ConcurrentSkipListMap<>();

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    AppLogger.debug("RVBinderMapAdapter", "[onCreateViewHolder] " + viewType);
    // Matches the binder's own getViewType, not its map key, and returns null when no binder
    // reports the requested type.
    for (Map.Entry<Integer, ItemBinder> entry : bindersByType.entrySet()) {
      if (entry.getValue().getViewType() == viewType) {
        return entry.getValue().createViewHolder(parent);
      }
    }
    return null;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItemBinder binder = getBinderAt(position);
    AppLogger.debug("RVBinderMapAdapter", "[onBindViewHolder] " + position + " - " + binder);
    if (binder == null) {
      throw new IllegalArgumentException(
          "onBindViewHolder - Position is invalid");
    } else {
      binder.bindViewHolder(holder);
    }
  }

  @Override
  public int getItemViewType(int position) {
    AppLogger.debug("RVBinderMapAdapter", "[getItemViewType] " + position);
    ItemBinder binder = getBinderAt(position);
    if (binder == null) {
      throw new IllegalArgumentException(
          "getItemViewType - Position is invalid");
    } else {
      return binder.getViewType();
    }
  }

  @Override
  public int getItemCount() {
    AppLogger.debug("RVBinderMapAdapter", "[getItemCount] " + bindersByType.size());
    return bindersByType.size();
  }

  /**
   * Walks the sorted entries counting up to position, so lookup is linear; negative positions or
   * ones at or past the size give null.
   */
  private ItemBinder getBinderAt(int position) {
    int pos = 0;
    for (Map.Entry<Integer, ItemBinder> entry : bindersByType.entrySet()) {
      if (pos == position) {
        return entry.getValue();
      }
      pos++;
    }
    return null;
  }

  /**
   * Compares with equals and returns the binder's rank, or -1 when it is null or not found.
   */
  private int indexOfBinder(ItemBinder binder) {
    if (binder == null) {
      return -1;
    }

    int pos = 0;
    for (Map.Entry<Integer, ItemBinder> entry : bindersByType.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }

      if (entry.getValue().equals(binder)) {
        return pos;
      }
      pos++;
    }
    return -1;
  }

  public void addBinder(int viewType, ItemBinder binder) {
    this.addBinder(viewType, binder, true);
  }

  public void addBinder(int viewType, ItemBinder binder, boolean notifyChange) {
    AppLogger.debug("RVBinderMapAdapter", "[addBinder] " + viewType + " - " + binder);
    // Checked before put so the notification can tell a replacement (changed at the same rank)
    // from a new key (inserted at its rank).
    boolean updating = bindersByType.get(viewType) != null;
    bindersByType.put(viewType, binder);
    if (notifyChange) {
      if (updating) {
        notifyBinderChanged(viewType);
      } else {
        // Runs after put, so the rank includes the new binder: with keys 2 and 9 present, adding
        // key 5 notifies an insert at position 1.
        notifyBinderInserted(viewType);
      }
    }
  }

  public void notifyBinderInserted(int binderViewType) {
    ItemBinder binder = bindersByType.get(binderViewType);

    if (binder == null) {
      return;
    }

    int pos = indexOfBinder(binder);
    if (pos < 0) {
      return;
    }

    notifyItemInserted(pos);
  }

  public void notifyBinderChanged(int binderViewType) {
    ItemBinder binder = bindersByType.get(binderViewType);

    if (binder == null) {
      return;
    }

    int pos = indexOfBinder(binder);
    if (pos < 0) {
      return;
    }

    notifyItemChanged(pos);
  }

  public void removeBinder(int viewType) {
    this.removeBinder(viewType, true);
  }

  public void removeBinder(int viewType, boolean notifyChange) {
    if (!bindersByType.containsKey(viewType) || bindersByType.get(viewType) == null) {
      return;
    }

    // The rank is taken before removal, since afterwards the binder has no position to report.
    int index = indexOfBinder(bindersByType.get(viewType));
    if (index < 0) {
      return;
    }

    AppLogger.debug("RVBinderMapAdapter", "[removeBinder] " + viewType);
    bindersByType.remove(viewType);

    if (notifyChange) {
      notifyItemRemoved(index);
    }
  }

  /**
   * Checks map keys, not binder view types; an empty argument list gives false.
   */
  public boolean hasBinder(int... type) {
    for (int t : type) {
      if (bindersByType.get(t) != null) {
        return true;
      }
    }
    return false;
  }

}
