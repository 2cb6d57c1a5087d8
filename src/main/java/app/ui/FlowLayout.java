/*
 * Places visible children left to right, starting a new row when the next child would pass the
 * inner width, and spaces them by the margins in FlowLayoutParams. onMeasure measures every child
 * and tracks the tallest child plus its vertical margin. It stores that value in maxRowHeight as
 * the row step and derives its own height. onLayout repeats the same wrap decisions and advances
 * each row by that one step, so it relies on a measure pass having run first.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    /**
     * Tallest child plus vertical margin from the last measure; every row uses it as its height.
     */
    private int maxRowHeight = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context c, AttributeSet a) {
        super(c, a);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measurement

        int rowHeight = 0;

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int count = getChildCount();
        int padLeft = getPaddingLeft();
        int padTop = getPaddingTop();

        // Children get an AT_MOST height cap only when this layout has one; in EXACTLY or
        // UNSPECIFIED mode they are measured without a limit.
        int childMaxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), childMaxHeight);

            int childWidth = child.getMeasuredWidth();


            // Never reset per row, so it tracks the tallest child so far, including the current
            // one.
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalMargin);
            // Example: inner width 300, no padding, and three 120 px children with margin 1. The
            // first two children end at 121 and 242. The third would reach 362, so it starts a new
            // row.
            if (padLeft + childWidth > maxWidth + getPaddingLeft()) {
                padLeft = this.getPaddingLeft();
                padTop += rowHeight;
            }

            padLeft += childWidth + lp.horizontalMargin;
        }

        maxRowHeight = rowHeight;

        // In EXACTLY mode the height is the spec size less the vertical padding. The other modes
        // use the content height, capped by AT_MOST.
        int height = maxHeight;

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            height = padTop + rowHeight;

        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST && padTop + rowHeight < maxHeight)
            height = padTop + rowHeight;

        // The width always takes the full spec size.
        setMeasuredDimension(maxWidth + getPaddingLeft() + getPaddingRight(), height);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Margins of 1 px each; the base width and height are zero and this layout never reads
        // them.
        return new FlowLayoutParams(1, 1);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // XML attributes are ignored, so children inflated from XML get the default margins.
        return generateDefaultLayoutParams();
    }

    // Only FlowLayoutParams are accepted.
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        if (p instanceof FlowLayoutParams)
            return true;
        else
            return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        // Same edge as the wrap test in onMeasure when the measured width equals the spec size.
        int row_end = r - l - getPaddingRight();

        int padLeft = this.getPaddingLeft();
        int padTop = this.getPaddingTop();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            if (padLeft + childWidth > row_end) {
                padLeft = this.getPaddingLeft();
                padTop += maxRowHeight;
            }

            child.layout(padLeft, padTop, padLeft + childWidth, padTop + childHeight);
            padLeft += childWidth + lp.horizontalMargin;
        }
    }

    public static class FlowLayoutParams extends ViewGroup.LayoutParams {
        public int horizontalMargin = 0;
        public int verticalMargin = 0;

        public FlowLayoutParams(int i, int j) {
            super(0, 0);

            horizontalMargin = i;
            verticalMargin = j;
        }
    }
}
