package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Multi-selection state of the lyric lines in StarkView, by adapter position. While disabled
 * (outside action mode) taps select nothing. Holders that were toggled are kept weakly, so their
 * look follows later selects and clears.
 */
public class SelectionManager {

    /** Selected adapter positions and their item ids (-1 when none). */
    private final TreeMap<Integer, Long> selected = new TreeMap<>();
    private final Map<BaseViewHolder, Boolean> holders = new WeakHashMap<>();
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Selects or deselects the line at the position.
     */
    public void select(int position, long id, boolean isSelected) {
        if (position < 0) {
            return;
        }
        if (isSelected) {
            selected.put(position, id);
        } else {
            selected.remove(position);
        }
        refreshHolders();
    }

    /**
     * Flips the selection of the holder's line; does nothing while disabled.
     */
    public void toggle(BaseViewHolder holder) {
        if (!enabled || holder == null) {
            return;
        }
        holders.put(holder, Boolean.TRUE);
        int position = holder.getAdapterPosition();
        select(position, holder.getItemId(), !selected.containsKey(position));
    }

    public void clear() {
        selected.clear();
        refreshHolders();
    }

    /**
     * The selected positions in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        return Collections.unmodifiableList(new ArrayList<>(selected.keySet()));
    }

    private void refreshHolders() {
        for (BaseViewHolder holder : new ArrayList<>(holders.keySet())) {
            holder.setSelected(selected.containsKey(holder.getAdapterPosition()));
        }
    }
}
