/*
 * setViewPager registers the view as the pager's page-change listener. Each callback updates
 * currentPage, pageOffset, snapPage or scrollState and is then passed on to the optional
 * pageChangeListener. Both onMeasure and onDraw work from the pager adapter's page count. onDraw
 * draws a ring for every page, then the selected dot on top at page plus offset. currentPage
 * follows the scroll, while snapPage changes only on selection, setCurrentItem or setViewPager.
 */
package com.landalor.android.ui.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, with the current page's dot filled. The dots sit
 * centred, circleDistance apart (centre to centre). With snap the filled dot jumps when the page
 * changes; without it, it follows the scroll. Tapping left or right of the current dot turns the
 * page.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    /**
     * Transparent by default, so onDraw skips filling the other pages' dots until a page colour is
     * set.
     */
    protected final Paint pageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint selectedFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected ViewPager viewPager;
    protected ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * The page the ViewPager reports while scrolling, which is the left-hand page during a swipe.
     */
    protected int currentPage;
    protected int snapPage;
    /**
     * The fraction from 0 to 1 by which the view has moved toward the next page.
     */
    protected float pageOffset;
    protected int scrollState;
    protected float radius;
    protected float circleDistance;
    protected boolean snap;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The radius is 3dp and the spacing three radii. For example, at density 2 the radius is 6px,
     * the spacing 18px and the stroke 2px.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        circleDistance = 3 * radius;
        pageFill.setStyle(Paint.Style.FILL);
        pageFill.setColor(Color.TRANSPARENT);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.LTGRAY);
        strokePaint.setStrokeWidth(density);
        selectedFill.setStyle(Paint.Style.FILL);
        selectedFill.setColor(Color.WHITE);
    }

    /**
     * Passing the same pager again returns early, so the listener is never added twice. A null
     * pager only detaches, and the page count then reads 0.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
            // Both the current and snap pages start from the pager's current item.
            currentPage = snapPage = pager.getCurrentItem();
        }
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /** Colour of the current page's dot. */
    public void setFillColor(int color) {
        selectedFill.setColor(color);
        invalidate();
    }

    /** Colour of the ring of every dot. */
    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    /** Colour inside the other pages' dots. */
    public void setPageColor(int color) {
        pageFill.setColor(color);
        invalidate();
    }

    /**
     * The measured size depends on the radius, so layout is requested as well as a redraw.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    /** Distance between the centres of two dots. */
    public void setCircleDistance(float distance) {
        this.circleDistance = distance;
        requestLayout();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // Both pages are updated at once, so the dot moves even when no pager is set.
        currentPage = snapPage = item;
        invalidate();
    }

    /**
     * Returns 0 with no pager or no adapter, which stops both drawing and tap handling.
     */
    protected int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // With 5 pages, spacing 18, radius 6 and stroke 2: 4×18 + 12 + 2 = 86px wide, plus
        // padding. The height is 12 + 2 = 14px, plus padding.
        float wanted = count <= 0 ? 0 : (count - 1) * circleDistance + 2 * radius + strokePaint.getStrokeWidth();
        int width = resolveSize((int) Math.ceil(wanted) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) Math.ceil(2 * radius + strokePaint.getStrokeWidth()) + getPaddingTop()
                + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Centres the row of dot centres inside the padding. For a 100px width with no padding and 5
     * pages 18px apart, the row spans 72px, so the first centre is at 14 and the last at 86.
     */
    private float firstCenterX(int count) {
        float row = (count - 1) * circleDistance;
        float inner = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (inner - row) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count <= 0) {
            return;
        }
        float startX = firstCenterX(count);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The ring is inset by half the stroke, so the stroke's outer edge lies on the radius: 6 −
        // 1 = 5.
        float ringRadius = radius - strokePaint.getStrokeWidth() / 2f;
        for (int i = 0; i < count; i++) {
            float cx = startX + i * circleDistance;
            if (pageFill.getAlpha() > 0) {
                canvas.drawCircle(cx, cy, ringRadius, pageFill);
            }
            // A zero-width stroke leaves the two radii equal, and no ring is drawn.
            if (ringRadius != radius) {
                canvas.drawCircle(cx, cy, ringRadius, strokePaint);
            }
        }
        // Without snap, the dot slides with the scroll. Going from page 1 at offset 0.5, it sits
        // at startX + 1.5 × spacing, halfway between the two dots.
        int page = snap ? snapPage : currentPage;
        float offset = snap ? 0 : pageOffset;
        // Clamps a stored page that is past the end after the page count shrinks.
        if (page >= count) {
            page = count - 1;
        }
        // Drawn last and at full radius, so it covers the current page's ring.
        canvas.drawCircle(startX + (page + offset) * circleDistance, cy, radius, selectedFill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (super.onTouchEvent(event)) {
            return true;
        }
        int count = getPageCount();
        if (viewPager == null || count == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // With the first centre at 14, page 2 and spacing 18, the dot's centre is at 50. A tap
            // at x < 44 goes to page 1, x > 56 goes to page 3, and a tap on the dot itself does
            // nothing.
            float current = firstCenterX(count) + currentPage * circleDistance;
            if (event.getX() < current - radius && currentPage > 0) {
                viewPager.setCurrentItem(currentPage - 1);
                return true;
            } else if (event.getX() > current + radius && currentPage < count - 1) {
                viewPager.setCurrentItem(currentPage + 1);
                return true;
            }
        }
        // Returning true for ACTION_DOWN keeps the gesture coming to this view, so its ACTION_UP
        // arrives.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe back, position is the earlier page with an offset near 1, so the dot
        // still moves smoothly.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Without snap, a drag already moves the dot through onPageScrolled. A selection changes
        // the pages only when the pager is idle, such as a jump made without scrolling.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
            invalidate();
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Kept for onPageSelected, which checks it.
        scrollState = state;
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
