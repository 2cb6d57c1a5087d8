/*
 * ViewGroup holding one child; it takes the width it is given and the child's height, and puts the
 * child at its top-left.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * The row of a ReorderController: it wraps the adapter's view (its only child) so the list can
 * hide the row that is being dragged.
 */
public class ReorderItemView extends ViewGroup {

    public ReorderItemView(Context context) {
        super(context);
        // ListView expects AbsListView.LayoutParams on its rows; these ask for full width and a
        // height that follows the content.
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A wrapper with no child measures to zero height.
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child == null) {
            setMeasuredDimension(width, 0);
            return;
        }
        // A recycled row whose child needs no layout and already has this width keeps its old
        // measurement.
        if (child.isLayoutRequested() || child.getMeasuredWidth() != width) {
            LayoutParams lp = child.getLayoutParams();
            // A positive fixed height in the child's params is used exactly; otherwise the child
            // picks its own height.
            int childHeightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
        }
        setMeasuredDimension(width, child.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        if (child != null) {
            child.layout(0, 0, getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
