package app.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;

/**
 * Maps the scroll offset of a list or recycler to a progress ratio against headerHeight. The
 * constructor registers only one of the two listener kinds.
 */
public abstract class HeaderScrollListener extends RecyclerView.OnScrollListener implements AbsListView.OnScrollListener {
    private SparseIntArray childHeights = new SparseIntArray();
    private int listItemHeight = -1;
    private boolean useFirstItemHeight = true;
    private int firstItemHeight = -1;
    private int headerHeight;
    private Interpolator interpolator;

    public abstract void onScrollProgress(int maxHeight, int scrollY, float progress);

    public HeaderScrollListener(ScrollCallbacks provider, int headerHeight, boolean bottomRecents) {
        super();
        // A header height of 0 is accepted. A null provider or a negative height throws.
        if (provider == null || headerHeight < 0) {
            throw new IllegalArgumentException("provider == null || headerHeight > 0");
        }

        if (bottomRecents) {
            provider.addRecyclerScrollListener(this);
        } else {
            provider.addListViewScrollListener(this);
        }
        provider.setHeaderHeight(headerHeight);

        this.headerHeight = headerHeight;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Reports the unscrolled position, with scrollY 0.
     */
    public void update() {
        onScrollProgress(headerHeight, 0, headerHeight > 0 ? computeRatio(headerHeight, 0) : 0f);
    }

    /**
     * Computes the scroll offset of the recycler view by examining the current visible items
     * (i.e, findFirstVisibleItemPosition and getChildAt)
     *
     * @param view the RecyclerView to get the scroll y value from
     * @return the y-scroll value of the recycler view
     */
    private int computeScrollY(RecyclerView view) {
        if (view.getChildCount() == 0) {
            return 0;
        }

        // The approach here is to figure out the offset of the first visible item
        // and then adding that to the number of pixels corresponding to the first
        // visible items.
        View firstChild = view.getChildAt(0);
        int firstVisiblePosition = 0;

        // The number of pixels the top item is offset
        int topChildY = -1 * firstChild.getTop();

        int firstChildHeight;

        // A single child is taken as the header. Example: top -30 gives 30 + headerHeight.
        if (view.getChildCount() == 1) {
            firstChildHeight = headerHeight;
            return topChildY + firstChildHeight;
        }
        firstVisiblePosition = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();

        // The number of pixels the first visible item is offset.
        int firstVisiblePixelsOffset;

        // Example: header 200, row height 60, first visible position 4 and top -10 give 200 + 3×60
        // + 10 = 390.
        if (useFirstItemHeight) {
            // measured once, from the first row below the header
            if (firstItemHeight < 0) {
                if (firstVisiblePosition == 0) {
                    // While the header is visible, child 1 is the first row.
                    firstItemHeight = view.getChildAt(1).getHeight();
                } else {
                    firstItemHeight = firstChild.getHeight();
                }
            }

            // The number of pixels for the first visible item
            firstVisiblePixelsOffset = (firstVisiblePosition == 0)
                    ? 0 : headerHeight + (firstVisiblePosition - 1) * firstItemHeight;
        } else {
            // Rows whose height has not been seen yet fall back to a default height.
            if (listItemHeight == -1) {
                listItemHeight = UiUtils.getListPreferredItemHeight(view.getContext());
            }

            // Remember the height of the first visible item and sum the heights of the items before it.
            childHeights.put(firstVisiblePosition, firstChild.getHeight());
            firstVisiblePixelsOffset = 0;
            for (int i = 0; i < ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition(); i++) {
                if (childHeights.get(i, -1) > 0) {
                    firstVisiblePixelsOffset += childHeights.get(i);
                } else {
                    if (i == 0) {
                        firstVisiblePixelsOffset += headerHeight;
                    } else {
                        firstVisiblePixelsOffset += listItemHeight;
                    }
                }
            }
        }

        return firstVisiblePixelsOffset + topChildY;
    }

    /**
     * Computes the scroll offset of the list view by examining the current visible items
     * (i.e, getFirstVisiblePosition and getChildAt)
     *
     * @param view the AbsListView to get the scroll y value from
     * @return the y-scroll value of the list view
     */
    private int computeScrollY(AbsListView view) {
        if (view.getChildCount() == 0) {
            return 0;
        }

        // The approach here is to figure out the offset of the first visible item
        // and then adding that to the number of pixels corresponding to the first
        // visible items.
        View firstChild = view.getChildAt(0);
        int firstVisiblePosition = 0;

        // The number of pixels the top item is offset
        int topChildY = -1 * firstChild.getTop();

        int firstChildHeight;

        // A single child is taken as the header, as in the recycler version.
        if (view.getChildCount() == 1) {
            firstChildHeight = headerHeight;
            return topChildY + firstChildHeight;
        }
        firstVisiblePosition = view.getFirstVisiblePosition();

        // The number of pixels the first visible item is offset.
        int firstVisiblePixelsOffset;

        // Same estimate as the recycler version: header plus (position − 1) row heights.
        if (useFirstItemHeight) {
            // measured once, from the first row below the header
            if (firstItemHeight < 0) {
                if (firstVisiblePosition == 0) {
                    firstItemHeight = view.getChildAt(1).getHeight();
                } else {
                    firstItemHeight = firstChild.getHeight();
                }
            }

            // The number of pixels for the first visible item
            firstVisiblePixelsOffset = (firstVisiblePosition == 0)
                    ? 0 : headerHeight + (firstVisiblePosition - 1) * firstItemHeight;
        } else {
            // Rows whose height has not been seen yet fall back to a default height.
            if (listItemHeight == -1) {
                listItemHeight = UiUtils.getListPreferredItemHeight(view.getContext());
            }

            // Remember the height of the first visible item and sum the heights of the items before it.
            childHeights.put(firstVisiblePosition, firstChild.getHeight());
            firstVisiblePixelsOffset = 0;
            for (int i = 0; i < view.getFirstVisiblePosition(); i++) {
                if (childHeights.get(i, -1) > 0) {
                    firstVisiblePixelsOffset += childHeights.get(i);
                } else {
                    if (i == 0) {
                        firstVisiblePixelsOffset += headerHeight;
                    } else {
                        firstVisiblePixelsOffset += listItemHeight;
                    }
                }
            }
        }

        return firstVisiblePixelsOffset + topChildY;
    }

    /**
     * Computes the ratio for scroll.
     *
     * Default implementation does scrollY / maxScrollY
     */
    public float computeRatio(int maxScrollY, int scrollY) {
        return ((float) scrollY / maxScrollY);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int scrollY = computeScrollY(view);
        // A negative offset, such as a first child below the top, reports nothing.
        if (scrollY < 0) {
            return;
        }

        // The ratio is clamped to 0–1 before the interpolator sees it. Scrolling past the header
        // height yields 1.
        float ratio = Math.min(1.0f, Math.max(0.F, computeRatio(headerHeight, scrollY)));
        if (interpolator != null) {
            ratio = interpolator.getInterpolation(ratio);
        }

        onScrollProgress(headerHeight, scrollY, ratio);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int scrollY = computeScrollY(recyclerView);
        if (scrollY < 0) {
            return;
        }

        // Same clamping as for the list view.
        float ratio = Math.min(1.0f, Math.max(0.F, computeRatio(headerHeight, scrollY)));
        if (interpolator != null) {
            ratio = interpolator.getInterpolation(ratio);
        }

        onScrollProgress(headerHeight, scrollY, ratio);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }
}
