/*
 * A fast-scroll thumb that drives an attached RecyclerView and passes the thumb's movement to
 * nested-scrolling parents. ThumbTouchListener turns touches into a fraction from 0 to 1.
 * scrollToFraction maps that fraction to an adapter position and pixel offset, and
 * updateHandlePosition moves the handle by the same fraction. In the other direction,
 * ScrollListener moves the handle from the list's scroll fraction while the list is moving, and it
 * schedules show or hide through HideHandler. isDragging and lastScrollFraction are shared by the
 * touch listener and the scroll code. setRecyclerView must run before scrolling or nested dispatch
 * does anything, because until then recyclerView and nestedScrollHelper are null.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.SectionIndexer;

import java.lang.ref.WeakReference;

/**
 * RecyclerView scroller reimplementation
 *
 */
public class FastScrollRecyclerView extends BaseFastScrollLayout implements
        NestedScrollingChild {

    private RecyclerView recyclerView;
    private View scrollHandle;
    private View scrollBar;
    private View handleContainer;

    private ThumbPositionProvider thumbPositionProvider;
    private OnPressReleaseListener pressReleaseListener;
    private NestedScrollingChildHelper nestedScrollHelper;

    /**
     * Posts the alpha animations for showing and hiding the bar; see scheduleShow and
     * scheduleHide.
     */
    private HideHandler hideHandler = new HideHandler();

    /**
     * Fraction at the last nested-scroll dispatch. It starts at 0, is set on ACTION_DOWN, and is
     * set to -1 on release, which turns off nested-scroll dispatch in scrollToFraction until the
     * next press.
     */
    private float lastScrollFraction;
    /**
     * True while the thumb is held, so that the list going idle under the finger does not hide the
     * bar.
     */
    private boolean isDragging = false;

    private ScrollListener scrollListener = new ScrollListener();

    public FastScrollRecyclerView(Context context) {
        super(context);
        initView();
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.vertical_recycler_fast_scroller_layout;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Any exception from the parent layout pass is printed and swallowed, and layout goes on.
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region Initialization
    @Override
    public void updateHandlePosition(final float scrollRatio) {
        if (scrollHandle == null)
            return;

        float handleY = getScrollBarY();
        float handleHeight = getMaxHandleY();

        float progress = scrollRatio;
        // The handle moves within the bar's usable travel, from scroll bar top to getMaxHandleY.
        // For example, with the bar at y 100, a bar height of 1000 and a handle height of 100, the
        // travel is 1000 - 100 = 900, so a ratio of 0.5 translates the handle by 450.
        float value = (handleHeight - handleY) * progress;
        scrollHandle.setTranslationY(value);
    }

    @Override
    public void scrollToFraction(final float scrollRatio, boolean fromScrollBar) {
        // Returns early without a layout manager, an adapter or any attached child, because the
        // row height is measured from child 0.
        if (recyclerView == null || recyclerView.getLayoutManager() == null || recyclerView.getAdapter() == null || recyclerView.getChildCount() == 0)
            return;


        int itemTotal = recyclerView.getAdapter().getItemCount();
        int spanSize;

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            spanSize = layoutManager.getSpanCount();
        } else {
            spanSize = 1;
        }

        float startAt = 0.0f;
        // Rows are rounded up so that a partly filled last grid row counts: 100 items with 3 spans
        // gives 34 rows.
        int rowsCount = (int) Math.ceil((double) itemTotal / spanSize);
        float rowHeight = recyclerView.getChildAt(0).getHeight();
        // This full scroll range is kept only when the layout manager does not scroll vertically;
        // the vertical branch replaces it.
        float targetHeight = computeScrollRange();

        int position;

        if (recyclerView.getLayoutManager().canScrollVertically()) {
            targetHeight = rowHeight * rowsCount;
            // The height that can be scrolled is the whole content minus the rows now on screen.
            // For example, 34 rows of 200 px is 6800, and 12 attached children in 3 spans fill 4
            // rows (800 px), which leaves 6000.
            float availableScrollHeight = targetHeight - (int) Math.ceil((double) recyclerView.getChildCount() / spanSize) * rowHeight;

            float firstHeight = availableScrollHeight * scrollRatio;
            position = (int) (firstHeight / rowHeight);
            // The target pixel is split into a whole row and a remainder, and the remainder
            // becomes a negative offset. A ratio of 0.51 gives 3060 px, so row 15 with an offset
            // of 15*200 - 3060 = -60.
            startAt = position * rowHeight - firstHeight;
        } else {
            // Without vertical scrolling, the item position comes straight from the vertical
            // scroll range scaled by the ratio and divided by the span count.
            position = (int) (targetHeight * scrollRatio) / spanSize;
        }

        // Deltas are sent only while a thumb drag is active, so a parent sees scrolling in
        // proportion to how far the thumb moved. The same dy is sent both as pre-scroll and as
        // consumed scroll.
        if (lastScrollFraction >= 0) {
            int deltaY = (int) (targetHeight * scrollRatio)
                    - (int) (lastScrollFraction * targetHeight);
            dispatchNestedPreScroll(0, deltaY, null, null);
            dispatchNestedScroll(0, deltaY, 0,0, null);
            lastScrollFraction = scrollRatio;
        }

        // The row is turned into the first adapter position of that row and clamped to the last
        // item: row 15 with 3 spans becomes item 45.
        position *= spanSize;
        position = Math.min(position, recyclerView.getAdapter().getItemCount() - 1);
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(
                position, (int)startAt
        );

        ScrollIndicator indicator = getScrollIndicator();
        if (indicator != null) {
            indicator.setProgress(scrollRatio);
            // The section label comes from the clamped first position of the target row.
            if (recyclerView.getAdapter() instanceof SectionIndexer) {
                SectionIndexer indexer = (SectionIndexer)recyclerView.getAdapter();
                int sectionIndex = indexer.getSectionForPosition(position);
                indicator.setSection(indexer.getSections()[sectionIndex]);
            }
        }
    }

    @Override
    protected void createThumbPositionProvider() {
        thumbPositionProvider = new ThumbPositionProvider(this);
    }

    @Override
    protected ScrollPositionProvider getPositionProvider() {
        return thumbPositionProvider;
    }

    private void initView() {
        // The thumb listener is attached to this whole layout, so touches anywhere on it control
        // scrolling.
        setOnTouchListener(new ThumbTouchListener(this));

        // The bar starts fully transparent and is shown only by scroll or touch events.
        hideScrollBar(false);
        // Expects the layout from getLayoutResId to be present as child 0 by the time the super
        // constructor returns.
        handleContainer = this.getChildAt(0);
        handleContainer.setPadding(0,0,0,0);
        handleContainer.setDuplicateParentStateEnabled(true);
        ((FrameLayout.LayoutParams) handleContainer.getLayoutParams()).gravity = Gravity.RIGHT;

        scrollHandle = handleContainer.findViewById(
                R.id.scroll_handle
        );
        //take the drawable state from its parent (handle container)
        scrollHandle.setDuplicateParentStateEnabled(true);

        //setup handle size manually
        scrollHandle.getLayoutParams().width = scrollHandle.getBackground().getIntrinsicWidth();
        // The handle is sized to its background drawable's intrinsic size, so that drawable must
        // be set in the layout.
        scrollHandle.getLayoutParams().height = scrollHandle.getBackground().getIntrinsicHeight();

        //these are inner layout elements
        scrollBar = this.findViewById(R.id.scroll_bar);
    }
    // endregion

    // region Getters
    public View getScrollHandle() {
        return scrollHandle;
    }

    public View getScrollBar() {
        return scrollBar;
    }

    public float getScrollBarY() {
        return scrollBar.getY();
    }

    public float getMaxHandleY() {
        // The lowest top edge the handle can reach, where its bottom lines up with the bar's
        // bottom.
        return getScrollBarY() + scrollBar.getHeight() - scrollHandle.getHeight();
    }
    // endregion

    // region Recycler delegate methods
    public int computeScrollOffset() {
        // All three compute methods return 0 until setRecyclerView is called.
        if (recyclerView == null)
            return 0;

        return recyclerView.computeVerticalScrollOffset();
    }

    public int computeScrollExtent() {
        if (recyclerView == null)
            return 0;

        return recyclerView.computeVerticalScrollExtent();
    }

    public int computeScrollRange() {
        if (recyclerView == null)
            return 0;

        return recyclerView.computeVerticalScrollRange();
    }

    /**
     * Does nothing unless the layout manager is a LinearLayoutManager. It sets
     * setSmoothScrollbarEnabled to the argument: false when the thumb is pressed and true when it
     * is released.
     */
    private void setReverseLayout(boolean reverseLayout) {
        if (recyclerView == null
            || recyclerView.getLayoutManager() == null
            || !(recyclerView.getLayoutManager() instanceof
                LinearLayoutManager))
            return;

        ((LinearLayoutManager)recyclerView.getLayoutManager()).setSmoothScrollbarEnabled(reverseLayout);
    }
    // endregion

    // region Public methods
    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        // The helper is built around the RecyclerView, so nested-scroll calls made here are sent
        // from that view to its parents.
        nestedScrollHelper = new NestedScrollingChildHelper(recyclerView);
        setNestedScrollingEnabled(true);
    }

    @Override
    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    //region Nested Scroll Interface Support methods
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // Every nested-scrolling method below does nothing, or returns false, while the helper is
        // null.
        if (nestedScrollHelper != null)
            nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper != null && nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper != null && nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (nestedScrollHelper == null)
            return;

        nestedScrollHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper != null && nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollHelper != null &&
                nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                        dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper != null &&
                nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollHelper != null &&
                nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper != null &&
                nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
    //endregion

    public void showScrollBar(boolean animate) {
        // These checks return early only at exactly 1 or 0 alpha. A fade partway through still
        // goes ahead, and the non-animated path cancels any running fade first so that it cannot
        // overwrite the new alpha.
        if (getAlpha() == 1f) {
            return;
        }
        if (animate) {
            ViewPropertyAnimator animator = animate();
            animator.alpha(1f);
            animator.start();
        } else {
            animate().cancel();
            setAlpha(1f);
        }
    }

    public void hideScrollBar(boolean animate) {
        if (getAlpha() == 0f) {
            return;
        }
        if (animate) {
            ViewPropertyAnimator animator = animate();
            animator.alpha(0f);
            animator.start();
        } else {
            animate().cancel();
            setAlpha(0f);
        }
    }

    public void setOnPressReleaseListener(OnPressReleaseListener listener) {
        pressReleaseListener = listener;
    }

    public interface OnPressReleaseListener {
        void onPressed();

        void onReleased();
    }
    // endregion

    // region Recycler OnScrollListener delegate
    class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // show bar eventually
            if (UiUtils.isRecyclerContentShorter(recyclerView)) {
                return;
            }

            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // While the thumb is held, hiding is left to the thumb listener's release
                    // handling.
                    if (!isDragging) {
                        hideHandler.scheduleHide();
                    }
                    break;

                case RecyclerView.SCROLL_STATE_DRAGGING:
                    // user-driven event, clear any auto-hiding messages
                    hideHandler.scheduleShow();
                    break;

                case RecyclerView.SCROLL_STATE_SETTLING:
                    // scrolling because of user interaction
                    hideHandler.scheduleShow();
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (recyclerView == null || UiUtils.isRecyclerContentShorter(recyclerView)) {
                return;
            }
            try {
                ScrollPositionSource source = getPositionProvider();
                // The handle follows the list only while it is
                // dragged or settling. Thumb drags move the handle in updateScrollPosition.
                if (null != source && recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    final float position = source.getPositionFromScroll(recyclerView);
                    updateHandlePosition(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // endregion

    // region Hide Handler
    class HideHandler extends WeakHandler {
        /**
         * Message codes; scheduleShow and scheduleHide always remove the other pending code so the
         * two cannot pile up.
         */
        private final int showMessage = 1;
        private final int hideMessage = 2;

        public void scheduleShow() {
            removeMessages(hideMessage);
            // Shows at once and cancels any delayed hide.
            sendEmptyMessage(showMessage);
        }

        public void scheduleHide() {
            removeMessages(hideMessage);          // cancel any pending visibility change
            removeMessages(showMessage);
            // A second call within the 1000 ms delay restarts the wait, so the bar hides one
            // second after the most recent call.
            sendEmptyMessageDelayed(hideMessage, 1000);    // and set new visibility change
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;

            switch (msg.what) {
                case showMessage:
                    showScrollBar(true);
                    break;

                case hideMessage:
                    hideScrollBar(true);
                    break;

                default:
                    handled = super.handleMessage(msg);
            }

            return handled;
        }
    }
    // endregion

    // region Touch Listener
    static class ThumbTouchListener implements View.OnTouchListener {
        /**
         * Set to true on press and false on release or cancel.
         */
        public boolean isTouching = false;

        /**
         * Holds the scroller weakly, so this listener does not keep it reachable.
         */
        private WeakReference<FastScrollRecyclerView> fastScroller;

        public ThumbTouchListener(FastScrollRecyclerView scroller) {
            fastScroller = new WeakReference<>(scroller);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (fastScroller == null || event == null) {
                return false;
            }
            FastScrollRecyclerView scroller = fastScroller.get();
            if (scroller == null) {
                return false;
            }
            final ScrollIndicator indicator = scroller.getScrollIndicator();

            try {
                final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};
                final int[] EMPTY_STATE_SET = new int[]{};
                Drawable drawable = null;
                if (scroller.scrollHandle != null && scroller.scrollHandle.getBackground() != null) {
                    drawable = scroller.scrollHandle.getBackground();
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (UiUtils.isRecyclerContentShorter(scroller.recyclerView)) {
                            // Returning false ignores the press, so the rest of the gesture is not
                            // delivered here.
                            return false;
                        }

                        scroller.setReverseLayout(false);
                        scroller.isDragging = true;
                        scroller.hideHandler.scheduleShow();

                        if (indicator != null)
                            indicator.fade(1.0f);

                        // The list jumps to the touched spot first, and only then is the drag
                        // baseline taken below.
                        updateScrollPosition(event);

                        if (null != drawable) {
                            drawable.setState(STATE_PRESSED);
                            drawable.invalidateSelf();
                        }

                        if (scroller.pressReleaseListener != null)
                            scroller.pressReleaseListener.onPressed();

                        scroller.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

                        // Deltas from later moves are measured from the list's current fraction.
                        scroller.lastScrollFraction = scroller.getPositionProvider().getPositionFromScroll(scroller.recyclerView);
                        isTouching = true;

                        return true;

                    case MotionEvent.ACTION_MOVE:
                        updateScrollPosition(event);
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        scroller.setReverseLayout(true);
                        scroller.isDragging = false;

                        // If the list is still settling, ScrollListener hides the bar once the
                        // list goes idle, since isDragging is now false.
                        if (scroller.recyclerView == null || scroller.recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            scroller.hideHandler.scheduleHide();
                        }

                        if (indicator != null) {
                            indicator.fade(0.0f);
                        }

                        if (null != drawable) {
                            drawable.setState(EMPTY_STATE_SET);
                            drawable.invalidateSelf();
                        }

                        if (scroller.pressReleaseListener != null) {
                            scroller.pressReleaseListener.onReleased();
                        }

                        scroller.stopNestedScroll();
                        // -1 stops scrollToFraction from sending nested-scroll deltas until the
                        // next press.
                        scroller.lastScrollFraction = -1f;
                        isTouching = false;
                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Other actions, and any exception thrown above, still consume the event.
            return true;
        }

        private void updateScrollPosition(MotionEvent event) {
            if (fastScroller == null || event == null) {
                return;
            }
            FastScrollRecyclerView scroller = fastScroller.get();
            if (scroller == null) {
                return;
            }
            try {
                float position = scroller.getTouchFraction(event);
                scroller.scrollToFraction(position, true);
                scroller.updateHandlePosition(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    // endregion

    // region Position Provider
    static class ThumbPositionProvider implements ScrollPositionProvider {
        private WeakReference<FastScrollRecyclerView> fastScroller;

        public ThumbPositionProvider(FastScrollRecyclerView scroller) {
            this.fastScroller = new WeakReference<>(scroller);
        }

        @Override
        public float getPositionFromTouch(MotionEvent event) {
            if (fastScroller == null || event == null) {
                return 0.0f;
            }
            FastScrollRecyclerView scroller = fastScroller.get();
            if (scroller == null) {
                return 0.0f;
            }
            try {
                final float minScrollY = scroller.getScrollBarY();
                final float maxScrollY = scroller.getMaxHandleY();
                // The touch is clamped to the handle's travel and then normalised. With the bar at
                // 0, max handle y at 900 and a touch at y 450, the result is 0.5; touches above
                // the bar give 0 and touches below the travel give 1.
                return Math.min(Math.max(event.getY() - minScrollY, 0), maxScrollY - minScrollY) / (maxScrollY - minScrollY);
            } catch (Exception e) {
                e.printStackTrace();
                return 0.0f;
            }
        }

        @Override
        public float getPositionFromScroll(RecyclerView recyclerView) {
            if (fastScroller == null || recyclerView == null) {
                return 0.0f;
            }
            FastScrollRecyclerView scroller = fastScroller.get();
            if (scroller == null) {
                return 0.0f;
            }
            try {
                float offset = scroller.computeScrollOffset();
                float extent = scroller.computeScrollExtent();
                float range = scroller.computeScrollRange();

                // Offset is measured against the distance that can be scrolled: an offset of 500
                // with range 3000 and extent 1000 gives 0.25, and the result is clamped to between
                // 0 and 1.
                float proportion = offset / (range - extent);

                return Math.max(Math.min(proportion, 1f), 0f);
            } catch (Exception e) {
                e.printStackTrace();
                return 0.0f;
            }
        }
    }
    // endregion
}
