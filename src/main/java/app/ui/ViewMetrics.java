package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * How much of a view the user sees.
 */
public final class ViewMetrics {
    private ViewMetrics() {
    }

    /**
     * The share of the view's area that is on screen (0 when it is not shown, 1 when all of it is).
     */
    public static double getVisibleFraction(View view, Context context) {
        if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return 0d;
        }
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) {
            return 0d;
        }
        double total = (double) view.getWidth() * view.getHeight();
        return Math.min(1d, (double) visible.width() * visible.height() / total);
    }
}
