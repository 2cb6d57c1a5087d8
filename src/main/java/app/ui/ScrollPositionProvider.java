package app.ui;

import android.view.MotionEvent;

/**
 * The fast scroller's thumb strategy: the scroll fraction (0..1) a touch on the bar asks for, and
 * the one a list is at.
 */
public interface ScrollPositionProvider extends ScrollPositionSource {
    float getPositionFromTouch(MotionEvent event);
}
