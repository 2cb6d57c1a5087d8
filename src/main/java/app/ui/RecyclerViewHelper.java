package app.ui;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches the view holders a RecyclerView keeps off screen (its recycled-view pool), so a screen
 * being torn down can clear them too. The support library does not expose the pool's content:
 * it is read by reflection, and any failure yields no holders.
 */
public final class RecyclerViewHelper {

    private RecyclerViewHelper() {
    }

    /** Detaches every child and moves it, with the recycler's cache, into the pool. */
    public static void recycleAllViews(RecyclerView rv) {
        if (rv == null || rv.getLayoutManager() == null) {
            return;
        }
        RecyclerView.Recycler recycler = getRecycler(rv);
        if (recycler == null) {
            return;
        }
        try {
            rv.getLayoutManager().removeAndRecycleAllViews(recycler);
            recycler.clear();
        } catch (RuntimeException e) {
            AppLogger.warn("RecyclerViewHelper", "recycleAllViews: " + e.getMessage());
        }
    }

    public static int getHolderCount(RecyclerView rv) {
        return getPooledHolders(rv).size();
    }

    public static RecyclerView.ViewHolder getHolderAt(RecyclerView rv, int index) {
        List<RecyclerView.ViewHolder> holders = getPooledHolders(rv);
        return index >= 0 && index < holders.size() ? holders.get(index) : null;
    }

    private static RecyclerView.Recycler getRecycler(RecyclerView rv) {
        try {
            Field field = RecyclerView.class.getDeclaredField("mRecycler");
            field.setAccessible(true);
            return (RecyclerView.Recycler) field.get(rv);
        } catch (Exception e) {
            return null;
        }
    }

    /** RecycledViewPool.mScrap: SparseArray of ScrapData, each with an mScrapHeap list. */
    private static List<RecyclerView.ViewHolder> getPooledHolders(RecyclerView rv) {
        List<RecyclerView.ViewHolder> result = new ArrayList<>();
        if (rv == null) {
            return result;
        }
        try {
            RecyclerView.RecycledViewPool pool = rv.getRecycledViewPool();
            Field scrapField = RecyclerView.RecycledViewPool.class.getDeclaredField("mScrap");
            scrapField.setAccessible(true);
            SparseArray<?> scrap = (SparseArray<?>) scrapField.get(pool);
            for (int i = 0; i < scrap.size(); i++) {
                Object data = scrap.valueAt(i);
                Field heapField = data.getClass().getDeclaredField("mScrapHeap");
                heapField.setAccessible(true);
                for (Object holder : (List<?>) heapField.get(data)) {
                    if (holder instanceof RecyclerView.ViewHolder) {
                        result.add((RecyclerView.ViewHolder) holder);
                    }
                }
            }
        } catch (Exception e) {
            result.clear();
        }
        return result;
    }
}
