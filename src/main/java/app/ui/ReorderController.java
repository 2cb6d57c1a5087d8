/*
 * ListView whose rows can be dragged up and down or flung sideways. A down on a row's grip, seen
 * in onInterceptTouchEvent, starts a drag: the row is hidden, and a floating view from the float
 * view maker is drawn over the list in dispatchDraw. From then on onTouchEvent takes every event,
 * moving the float and tracking the row under the finger until up or cancel. The drag fields hold
 * meaning only between startDrag and endDrag. WrapperAdapter sits between the list and the given
 * adapter, forwarding its data and keeping the dragged row invisible when views are rebound.
 */
package app.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging them by their grip (the row's end, the last 56 dp)
 * and removed by dragging them sideways past half the width.
 * <p>
 * A drop is reported to the OnDropListener and, when the adapter is a ReorderCallbacks, to the
 * adapter; a removal to the adapter. Each adapter view is wrapped in a ReorderItemView.
 */
public class ReorderController extends ListView {

    /** Told where a dragged row was dropped. */
    public interface OnDropListener {
        /**
         * Both positions count adapter rows only, without headers.
         */
        void onDrop(int from, int to);
    }

    /** Implemented by an adapter that moves its rows itself. */
    public interface ReorderCallbacks {
        /** The dragged row from is over the row to. */
        void onItemDragged(int from, int to);

        /** The row from was dropped at to. */
        void onItemMoved(int from, int to);

        /** The row was dragged out of the list. */
        void onItemRemoved(int position);
    }

    /**
     * Width of the grip zone at the row's right end, in dp; startDrag converts it to pixels on
     * each down.
     */
    private static final int GRIP_DP = 56;

    private boolean dragEnabled;
    private OnDropListener dropListener;
    /**
     * Fully qualified because the nested ReorderCallbacks interface hides the top-level one of the
     * same name.
     */
    private app.ui.ReorderCallbacks floatViewManager;
    private ListAdapter innerAdapter;
    private WrapperAdapter wrapperAdapter;

    /**
     * Adapter positions, headers not counted, of the dragged row and of the row under the finger;
     * INVALID_POSITION means no drag is running.
     */
    private int dragFrom = INVALID_POSITION;
    private int dragOver = INVALID_POSITION;
    private View floatView;
    private final Point floatOffset = new Point();
    private final Point touch = new Point();
    /**
     * X of the down event, the base for both the float's sideways offset and the removal distance.
     */
    private int touchDownX;
    /**
     * Distance from the dragged row's top to the finger, so the float keeps the grabbed point
     * under the finger.
     */
    private int grabOffsetY;

    public ReorderController(Context context) {
        super(context);
        // Each constructor installs the default float view maker, so a drag shows a picture of the
        // row unless another maker is set.
        floatViewManager = new ListItemSnapshotter(this);
    }

    public ReorderController(Context context, AttributeSet attrs) {
        super(context, attrs);
        floatViewManager = new ListItemSnapshotter(this);
    }

    public ReorderController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        floatViewManager = new ListItemSnapshotter(this);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDropListener(OnDropListener listener) {
        dropListener = listener;
    }

    /** What draws the floating row; a ListItemSnapshotter unless set. */
    public void setFloatViewManager(app.ui.ReorderCallbacks manager) {
        floatViewManager = manager;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter stops forwarding its changes to this list before it is replaced.
        if (wrapperAdapter != null) {
            wrapperAdapter.adapter.unregisterDataSetObserver(wrapperAdapter.observer);
        }
        innerAdapter = adapter;
        wrapperAdapter = adapter != null ? new WrapperAdapter(adapter) : null;
        // The list only sees the wrapper, so every row view passes through WrapperAdapter.getView.
        super.setAdapter(wrapperAdapter);
    }

    /** The adapter given to setAdapter (getAdapter() returns the wrapping one). */
    public ListAdapter getInputAdapter() {
        return innerAdapter;
    }

    /* ------------------------------------------------------------ touch */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true on the down takes the whole gesture away from the children and from the
        // list's own scrolling; a down anywhere else goes through as usual.
        if (dragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Outside a drag the list behaves as usual.
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag(x, y);
                break;
            case MotionEvent.ACTION_UP:
                endDrag(x, y, false);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(x, y, true);
                break;
            default:
                break;
        }
        // During a drag every event is consumed, including the down that started it.
        return true;
    }

    private boolean startDrag(int x, int y) {
        // Example: at density 2 the grip is 112 px, so on a list 1080 px wide only downs at x 968
        // or more start a drag.
        int grip = (int) (GRIP_DP * getResources().getDisplayMetrics().density);
        if (x < getWidth() - grip) {
            return false;
        }
        int position = pointToPosition(x, y);
        // Header and footer rows cannot be dragged.
        if (position == INVALID_POSITION || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount()) {
            return false;
        }
        // The row's view among the children, which begin at the first visible position.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        int item = position - getHeaderViewsCount();
        floatView = floatViewManager != null ? floatViewManager.createFloatingView(item) : null;
        if (floatView != null) {
            // The float is sized exactly like the row and laid out at the origin; dispatchDraw
            // moves it by translating the canvas.
            floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
            floatView.layout(0, 0, row.getWidth(), row.getHeight());
        }
        dragFrom = item;
        dragOver = item;
        touchDownX = x;
        grabOffsetY = y - row.getTop();
        // INVISIBLE keeps the row's space, leaving a gap where the float came from.
        row.setVisibility(View.INVISIBLE);
        // Places the float under the finger before the first move event arrives.
        moveDrag(x, y);
        return true;
    }

    private void moveDrag(int x, int y) {
        touch.set(x, y);
        // Example: a row with top 300 grabbed at y 340 gives grabOffsetY 40; with the finger at y
        // 500 the float's top is at 460.
        floatOffset.set(x - touchDownX, y - grabOffsetY);
        // Hit-tests at the list's horizontal middle, with y clamped inside the list, so a finger
        // off to the side or past the list still finds a row.
        int position = pointToPosition(getWidth() / 2, Math.max(0, Math.min(y, getHeight() - 1)));
        if (position != INVALID_POSITION) {
            // A header or footer under the finger is clamped to the first or last adapter row.
            int item = Math.max(0, Math.min(position - getHeaderViewsCount(), lastItem()));
            // The adapter hears about a new target only when it changes, not on every move.
            if (item != dragOver) {
                dragOver = item;
                if (innerAdapter instanceof ReorderCallbacks) {
                    ((ReorderCallbacks) innerAdapter).onItemDragged(dragFrom, dragOver);
                }
            }
        }
        if (floatView != null && floatViewManager != null) {
            floatViewManager.onMove(floatView, floatOffset, touch);
        }
        // Near the edges the list scrolls under the finger.
        int edge = getHeight() / 8;
        // Example: a list 800 px tall has 100 px bands at each edge, and every move event inside
        // one scrolls 50 px over 50 ms.
        if (y < edge) {
            smoothScrollBy(-edge / 2, 50);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge / 2, 50);
        }
        // Redraws so that dispatchDraw paints the float at its new offset.
        invalidate();
    }

    private int lastItem() {
        // Index of the last adapter row, or -1 when there is none.
        return getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1;
    }

    private void endDrag(int x, int y, boolean cancelled) {
        int from = dragFrom;
        int to = dragOver;
        // Sideways travel beyond half the width means removal; on a list 1080 px wide that is more
        // than 540 px either way. A cancel never removes.
        boolean removed = !cancelled && Math.abs(x - touchDownX) > getWidth() / 2;
        if (floatView != null && floatViewManager != null) {
            floatViewManager.destroyFloatingView(floatView);
        }
        floatView = null;
        // State is cleared before any callback, so rows that rebind because an adapter changes its
        // data in a callback see no drag running.
        dragFrom = INVALID_POSITION;
        dragOver = INVALID_POSITION;
        // Makes the hidden row visible again, whichever child now holds it.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
        if (!cancelled) {
            // Removal takes precedence over a move. A drop back on the starting row, or a cancel,
            // reports nothing.
            if (removed) {
                if (innerAdapter instanceof ReorderCallbacks) {
                    ((ReorderCallbacks) innerAdapter).onItemRemoved(from);
                }
            } else if (to != INVALID_POSITION && to != from) {
                if (dropListener != null) {
                    dropListener.onDrop(from, to);
                }
                if (innerAdapter instanceof ReorderCallbacks) {
                    ((ReorderCallbacks) innerAdapter).onItemMoved(from, to);
                }
            }
        }
        // Rebinds every visible row so the views follow the adapter's new order.
        invalidateViews();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the float lies on top; save and restore keep the translation
        // from affecting later drawing.
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatOffset.x, floatOffset.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }

    /** Wraps each row of the adapter in a ReorderItemView. */
    private final class WrapperAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        private final DataSetObserver observer;

        WrapperAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwards the inner adapter's change notices, so the list refreshes whenever that
            // adapter notifies.
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            };
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReorderItemView row;
            View child;
            // A recycled wrapper offers its old child to the inner adapter for reuse, and a
            // different returned view replaces it. Reused wrappers match in type because view
            // types are forwarded.
            if (convertView instanceof ReorderItemView) {
                row = (ReorderItemView) convertView;
                View old = row.getChildAt(0);
                child = adapter.getView(position, old, ReorderController.this);
                if (child != old) {
                    row.removeViewAt(0);
                    row.addView(child);
                }
            } else {
                row = new ReorderItemView(getContext());
                child = adapter.getView(position, null, ReorderController.this);
                row.addView(child);
            }
            // The position here counts adapter rows only, the same numbering as dragFrom, so a
            // wrapper reused for the dragged item while scrolling stays hidden.
            int item = position;
            row.setVisibility(item == dragFrom ? View.INVISIBLE : View.VISIBLE);
            return row;
        }
    }
}
