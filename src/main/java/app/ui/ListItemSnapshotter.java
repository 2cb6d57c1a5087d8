package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * A simplistic implementation of a view snapshotter that, given a list view
 * and the user-dragged child index, takes a snapshot of that child view
 * and shows it in an ImageView, rendering it as the user drags their
 * finger on the screen.
 */
public class ListItemSnapshotter implements ReorderCallbacks {
    /**
     * Swapping rows by index works because position maps to a visible child.
     */
    private ListView listView;
    private ImageView snapshotView;
    private Bitmap snapshot;
    private int backgroundColor;

    public ListItemSnapshotter(ListView listView) {
        this.backgroundColor = Color.BLACK;
        this.listView = listView;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public View createFloatingView(int position) {
        // Child index is list position minus first visible position, headers included. Example:
        // position 5, one header, first visible 3 gives child 3. Off-screen rows give null.
        View child = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
        if (child == null)
            return null;
        // Clear the pressed state so the snapshot does not capture the press highlight.
        child.setPressed(false);
        // The drawing cache is enabled only long enough to build the bitmap.
        child.setDrawingCacheEnabled(true);
        snapshot = Bitmap.createBitmap(child.getDrawingCache());
        child.setDrawingCacheEnabled(false);
        // One ImageView is reused across drags.
        if (snapshotView ==null)
            snapshotView = new ImageView(listView.getContext());
        snapshotView.setBackgroundColor(backgroundColor);
        snapshotView.setPadding(0,0,0,0);
        snapshotView.setImageBitmap(snapshot);
        // Sized to the row so the floating view covers it exactly.
        snapshotView.setLayoutParams(new ViewGroup.LayoutParams(child.getWidth(), child.getHeight()));

        return snapshotView;
    }

    @Override
    public void onMove(View floatingView, Point floatingViewOffset, Point touchPoint) {
        // do you want to implement moving animations? Then you can do that from here
    }

    @Override
    public void destroyFloatingView(View floatingView) {
        // Expects a floatingView from createFloatingView, so snapshot is set.
        ImageView imageView = (ImageView) floatingView;
        // Detach the bitmap before recycling so the view never draws a recycled bitmap.
        imageView.setImageDrawable(null);
        snapshot.recycle();
        snapshot = null;
    }
}
