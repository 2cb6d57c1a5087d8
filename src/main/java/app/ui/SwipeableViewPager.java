/*
 * A ViewPager whose touch, key and arrow paging can be turned off, and whose smooth-scroll
 * duration can be scaled. initScroller swaps the pager's private mScroller for a DurationScroller
 * built with the pager's own static sInterpolator, using reflection. If that swap fails,
 * durationScroller stays null and the speed methods fall back to plain behaviour. A
 * PageStateListener is registered while the view is attached and stores the latest scroll state,
 * which getCurrentPage and isOnPage report.
 */
package app.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Helper class for ignoring swipe event on a ViewPager
 *
 */
public class SwipeableViewPager extends ViewPager {

    private boolean swipeable = true;

    /**
     * Added in onAttachedToWindow and removed in onDetachedFromWindow, so it is registered at most
     * once while attached.
     */
    private PageStateListener pageChangeListener = new PageStateListener();

    /**
     * Holds the last value passed to onPageScrollStateChanged, so getCurrentPage returns a
     * ViewPager SCROLL_STATE constant, not a page index.
     */
    private int currentPage;

    private DurationScroller durationScroller = null;

    class PageStateListener implements OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //ignored
        }

        @Override
        public void onPageSelected(int position) {
            //ignored
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // isOnPage is true while dragging or settling.
            currentPage = state;
        }
    }

    public SwipeableViewPager(Context context) {
        super(context);
        initScroller();
    }

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnPageChangeListener(pageChangeListener);
    }

    public void setCurrentItem(int item, boolean smoothScroll, double speedFactor) {
        if (durationScroller == null) {
            setCurrentItem(item, smoothScroll);
            return;
        }

        try {
            // The factor applies to any startScroll issued during this setCurrentItem call, and
            // then the previous factor is restored. With a factor of 2, a 600 ms page scroll lasts
            // 1200 ms.
            double originFactor = durationScroller.durationFactor;
            durationScroller.setDurationFactor(speedFactor);
            setCurrentItem(item, smoothScroll);
            durationScroller.setDurationFactor(originFactor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean isOnPage() {
        return currentPage != ViewPager.SCROLL_STATE_IDLE;
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeable) { 
            // Touches are consumed without paging, so they do not pass on to views behind the
            // pager.
            return true;
        } else {
        	try {
        		return super.onTouchEvent(ev);
        	} catch (Exception e) {
        		return false;
        	}
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeable) {
            // Not intercepting leaves touches with the child pages.
            return false;
        } else {
        	try {
        		return super.onInterceptTouchEvent(ev);
        	} catch (Exception e) {
        		return false;
        	}
        }
    }
    
    @Override
    public boolean arrowScroll(int direction) {
    	if (!swipeable) {
    		return false;
        } else {
        	try {
        		return super.arrowScroll(direction);
        	} catch (Exception e) {
        		return false;
        	}
        }
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event){
    	if (!swipeable) {
    		return false;
        } else {
        	try {
        		return super.executeKeyEvent(event);
        	} catch (Exception e) {
        		return false;
        	}
        }
    }

    private void initScroller() {
        Field scroller;
        Field interpolator;
        try {
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // sInterpolator is static, so it is read with a null target.
            durationScroller = new DurationScroller(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, durationScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScrollDurationFactor(float factor) {
    	if (durationScroller == null) {
    		return;
		}

		try {
        	durationScroller.setDurationFactor(factor);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public class DurationScroller extends Scroller {

        private double durationFactor = 1d;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDurationFactor(double factor) {
            this.durationFactor = factor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The int cast truncates: a 250 ms scroll with a factor of 1.5 lasts 375 ms, and a
            // factor of 0 makes the scroll take no time.
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
        }
    }
}
