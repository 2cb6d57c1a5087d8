package app.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * The player's seek bar. Its progress and thumb drawables follow the lyrics theme; refresh()
 * redraws it after they or the track changed.
 */
public class MxmSeekBar extends AppCompatSeekBar {

    public MxmSeekBar(Context context) {
        super(context);
    }

    public MxmSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MxmSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Redraws the bar with its current drawables, progress and thumb. */
    public void refresh() {
        if (getThumb() != null) {
            getThumb().setState(getDrawableState());
        }
        refreshDrawableState();
        requestLayout();
        invalidate();
    }
}
