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
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
    }

    /** There is no route besides the default one: no chooser dialog is shown. */
    public boolean showDialog() {
        return false;
    }

    private void setCheatSheetEnabled(boolean enabled) {
    }
}
