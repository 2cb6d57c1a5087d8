/*
 * A ListView that calls ViewUtils fast-scroll helpers at the points where its size or touch state
 * changes. setupFastScroll runs again only when a layout changes the view's bounds. The stored top
 * and bottom padding is pushed through ViewUtils.setFastScrollPadding on every size change and
 * every touch event. A call to setFastScrollPadding therefore takes effect at the next resize or
 * touch, not right away.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class FastScrollListView extends ListView {
    public FastScrollListView(Context context) {
        super(context);
    }

    public FastScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Skipping layouts where the bounds did not change avoids calling the setup again on every
        // layout pass.
        if (changed) {
            ViewUtils.setupFastScroll(this);
        }
    }

    // region Padding
    private int fastScrollPaddingTop;
    private int fastScrollPaddingBottom;

    public void setFastScrollPadding(int paddingTop, int paddingBottom) {
        fastScrollPaddingBottom = paddingBottom;
        fastScrollPaddingTop = paddingTop;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ViewUtils.setFastScrollPadding(this, fastScrollPaddingTop, fastScrollPaddingBottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The padding is reapplied before super handles the event.
        ViewUtils.setFastScrollPadding(this, fastScrollPaddingTop, fastScrollPaddingBottom);
        return super.onTouchEvent(ev);
    }
    // endregion
}
