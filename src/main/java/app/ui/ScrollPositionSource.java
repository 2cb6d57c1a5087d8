package app.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Where a list is scrolled to, as a fraction from 0 (top) to 1 (bottom).
 */
public interface ScrollPositionSource {
    float getPositionFromScroll(RecyclerView recyclerView);
}
