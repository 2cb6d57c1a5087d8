package app.ui;

import android.graphics.Point;
import android.view.View;

/**
 * Makes the floating view that follows the finger while a row of a ReorderController is dragged
 * (ListItemSnapshotter shows a picture of the row).
 */
public interface ReorderCallbacks {

    /** The view to float for the row at position, or null for none. */
    View createFloatingView(int position);

    /** The floating view moved: its top-left offset and the touch point. */
    void onMove(View floatingView, Point floatingViewOffset, Point touchPoint);

    /** The drag ended; the floating view is no longer shown. */
    void destroyFloatingView(View floatingView);
}
