/*
 * Stand-in for mediarouter-v7 (not served): MediaRouteButton, the cast button. No cast route is ever found here, so the button has
 * no dialog to show (showDialog answers false). setCheatSheetEnabled is private: the app calls it
 * by reflection.
 */
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory dialogFactory = MediaRouteDialogFactory.getDefault();
    private Drawable remoteIndicator;
    private boolean cheatSheetEnabled;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector != null ? selector : MediaRouteSelector.EMPTY;
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        this.dialogFactory = factory;
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        remoteIndicator = d;
        invalidate();
    }

    /** There is no route besides the default one: no chooser dialog is shown. */
    public boolean showDialog() {
        return false;
    }

    private void setCheatSheetEnabled(boolean enabled) {
        cheatSheetEnabled = enabled;
    }
}
