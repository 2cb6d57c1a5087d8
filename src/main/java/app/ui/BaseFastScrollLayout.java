package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Base of a fast scroller laid over a RecyclerView: it inflates the subclass's bar layout into
 * itself and turns touches on the bar into scroll fractions (through the subclass's position
 * provider). It has no section bubble.
 */
public abstract class BaseFastScrollLayout extends FrameLayout {

    public BaseFastScrollLayout(Context context) {
        this(context, null);
    }

    public BaseFastScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFastScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(getLayoutResId(), this, true);
        createThumbPositionProvider();
    }

    /** The bar's layout: its first child holds the scroll_bar and the scroll_handle. */
    protected abstract int getLayoutResId();

    /** Moves the thumb to the given scroll fraction. */
    public abstract void updateHandlePosition(float scrollRatio);

    /** Scrolls the list to the given fraction. */
    public abstract void scrollToFraction(float scrollRatio, boolean fromScrollBar);

    protected abstract void createThumbPositionProvider();

    protected abstract ScrollPositionProvider getPositionProvider();

    /** The listener the list must be given so the thumb follows its scrolling. */
    public abstract RecyclerView.OnScrollListener getScrollListener();

    /** The subclass keeps the list it scrolls. */
    public void setRecyclerView(RecyclerView recyclerView) {
    }

    /** The section bubble: none. */
    public ScrollIndicator getScrollIndicator() {
        return null;
    }

    /** The scroll fraction a touch on the bar asks for. */
    protected float getTouchFraction(MotionEvent event) {
        ScrollPositionProvider provider = getPositionProvider();
        return provider == null ? 0f : provider.getPositionFromTouch(event);
    }
}
