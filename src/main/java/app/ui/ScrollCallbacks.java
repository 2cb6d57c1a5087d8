package app.ui;

import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;

/**
 * A screen whose list scrolls under a header: HeaderScrollListener registers itself on the list
 * kind the screen uses and tells it the header's height.
 */
public interface ScrollCallbacks {

    void addRecyclerScrollListener(RecyclerView.OnScrollListener listener);

    void addListViewScrollListener(AbsListView.OnScrollListener listener);

    /** The list leaves this much room at the top for the header. */
    void setHeaderHeight(int headerHeight);
}
