/*
 * Loads drawables through the support library. The Resources overloads of getDrawable and
 * loadDrawable make the same ResourcesCompat call. loadDrawable(Context) uses that call with the
 * context's resources and the given theme. getDrawable(Context) uses ContextCompat, which applies
 * the context's own theme.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;

/**
 * Theme-aware drawable loading that also works for vector drawables on old API levels.
 */
public final class DrawableUtils {
    /**
     * The private constructor allows no instances; every method is static.
     */
    private DrawableUtils() {
    }

    public static Drawable getDrawable(Resources resources, int drawableRes, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(resources, drawableRes, theme);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static Drawable loadDrawable(Resources resources, int drawableRes, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(resources, drawableRes, theme);
    }

    public static Drawable loadDrawable(Context context, int drawableRes, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), drawableRes, theme);
    }
}
