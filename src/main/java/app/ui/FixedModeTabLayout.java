/*
 * A TabLayout whose scrollable mode sets the minimum tab width to a fraction of the real screen
 * width. The usual setTabMode(int) calls setTabMode(mode, 3), so by default each scrollable tab is
 * at least a third of the screen wide. The width is written into TabLayout's private
 * mScrollableTabMinWidth field by reflection. If that field cannot be found or set, the stack
 * trace is printed and the width stays as it was. Fixed mode only calls the parent and sets no
 * width.
 */
package app.ui;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import java.lang.reflect.Field;

/**
 * Modified TabLayout with more fine grained control over the way tabs stretch
 *
 */
public class FixedModeTabLayout extends TabLayout {

    public FixedModeTabLayout(Context context) {
        super(context);
    }

    public FixedModeTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedModeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTabMode(final int mode, int screenRatio) {
        super.setTabMode(mode);
        switch (mode) {
            case MODE_SCROLLABLE:
                setScrollableTabMinWidth(screenRatio);
                break;
        }
    }

    @Override
    public void setTabMode(int mode) {
        setTabMode(mode, 3);
    }

    private void setScrollableTabMinWidth(int screenRatio) {
        int widthPixels = UiUtils.getRealScreenWidth(getContext());
        // Integer division: a 1080 px screen with ratio 3 gives 360. A ratio of 0 throws
        // ArithmeticException before any reflection.
        int minWidth = widthPixels / screenRatio;
        try {
            Field mScrollableTabMinWidth = TabLayout.class.getDeclaredField("mScrollableTabMinWidth");
            mScrollableTabMinWidth.setAccessible(true);
            mScrollableTabMinWidth.set(this, minWidth);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
