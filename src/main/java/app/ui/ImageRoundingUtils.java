package app.ui;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * View helpers that work on every API level: backgrounds, elevation, animation, rounded-corner
 * clipping (an outline on API 21+; nothing before) and measuring a view's natural height.
 */
public final class ImageRoundingUtils {

    private ImageRoundingUtils() {
    }

    public static void setBackground(View view, Drawable background) {
        if (view != null) {
            ViewCompat.setBackground(view, background);
        }
    }

    /** Same as setBackground. */
    public static void setViewBackground(View view, Drawable background) {
        setBackground(view, background);
    }

    /** Same as setBackground. */
    public static void applyBackground(View view, Drawable background) {
        setBackground(view, background);
    }

    /** Sets an already rounded drawable as background (same as setBackground). */
    public static void setRoundedBackground(View view, Drawable roundedBackground) {
        setBackground(view, roundedBackground);
    }

    /** Elevation in pixels; ignored before API 21. */
    public static void setElevation(View view, float elevationPx) {
        if (view != null) {
            ViewCompat.setElevation(view, elevationPx);
        }
    }

    public static ViewPropertyAnimatorCompat animate(View view) {
        return ViewCompat.animate(view);
    }

    /** Clips the view and its content to rounded corners of the given radius in pixels (API 21+). */
    public static void setCornerRadius(View view, float radiusPx) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        applyRoundOutline(view, radiusPx);
    }

    /** Same as setCornerRadius. */
    public static void setRoundedCorners(View view, float radiusPx) {
        setCornerRadius(view, radiusPx);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void applyRoundOutline(View view, final float radiusPx) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
            }
        });
        view.setClipToOutline(true);
        view.invalidateOutline();
    }

    /**
     * The height the view wants at its parent's width (or unbounded width before layout), for views
     * whose layout params say MATCH_PARENT/WRAP_CONTENT instead of pixels.
     */
    public static int measureHeight(View view) {
        if (view == null) {
            return 0;
        }
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }
}
