/*
 * A RoundedFrameLayout with a 16 dp radius on its two top corners and square bottom corners; the
 * corner hooks are fixed, so setRounded does not change the drawn shape.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

public class TopRoundedFrameLayout extends RoundedFrameLayout {
    public TopRoundedFrameLayout(Context context) {
        super(context);
    }

    public TopRoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopRoundedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        // Must come before super.initView, which converts cornerRadiusDp to pixels; setting it
        // afterwards would leave the 3 dp default in use.
        cornerRadiusDp = 16;
        super.initView();
    }

    @Override
    protected boolean isTopLeftRounded() {
        return true;
    }

    @Override
    protected boolean isTopRightRounded() {
        return true;
    }

    @Override
    protected boolean isBottomRightRounded() {
        return false;
    }

    @Override
    protected boolean isBottomLeftRounded() {
        return false;
    }

}
