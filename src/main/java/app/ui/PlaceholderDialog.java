/*
 * A FloatingLyricsView built with null arguments in which every setup, listener, receiver,
 * tracking and configuration hook does nothing. It cannot be dragged and consumes no touch events.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.view.MotionEvent;

@SuppressLint({"ViewConstructor"})
public class PlaceholderDialog extends FloatingLyricsView {
    @Override
    protected synchronized void applySettings() {
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    public void setupTouch() {
    }

    @Override
    protected void registerReceivers() {
    }

    @Override
    protected boolean isDraggable() {
        return false;
    }

    protected PlaceholderDialog() {
        super(null, null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super means no touch reaches any child view.
        return false;
    }

    @Override
    public void resetState() {
        // Resetting only clears the two state flags; nothing was registered, so nothing needs
        // undoing.
        this.isExpanded = false;
        this.isAttached = false;
    }

    @Override
    protected void onShowClicked() {
    }

    @Override
    protected synchronized void sendTrackingPixel() {
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    }
}
