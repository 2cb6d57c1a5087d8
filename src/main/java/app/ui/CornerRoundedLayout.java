package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A frame that clips its children (not only its own drawing) to rounded corners; each corner can
 * be rounded or square (setRounded), the radius is in pixels (setCornerRadius, 3dp by default).
 */
public class CornerRoundedLayout extends RoundedFrameLayout {

    public CornerRoundedLayout(Context context) {
        super(context);
    }

    public CornerRoundedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CornerRoundedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Radius in pixels (fractions are dropped). */
    public void setCornerRadius(float cornerRadius) {
        setCornerRadius((int) cornerRadius);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (clipPath == null || clipPath.isEmpty()) {
            super.dispatchDraw(canvas);
            return;
        }
        int save = canvas.save();
        try {
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
        } finally {
            canvas.restoreToCount(save);
        }
    }
}
