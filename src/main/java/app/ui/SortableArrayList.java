package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list kept in the elements' natural order: addSorted inserts at the sorted position (after
 * equal elements), addAll appends and sorts once.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SortableArrayList<T extends Comparable> extends ArrayList<T> {

    public SortableArrayList() {
        super();
    }

    /** Inserts e after every element that is not greater than it. */
    public void addSorted(T e) {
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (get(mid).compareTo(e) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        super.add(low, e);
    }

    /** Appends every element, then sorts the whole list once. */
    public void addAll(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        super.addAll(list);
        Collections.sort((List) this);
    }

    @Override
    public void clear() {
        super.clear();
    }
}
