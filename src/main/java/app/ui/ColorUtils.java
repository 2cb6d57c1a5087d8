package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colour and drawable lookups that work on every API level (ContextCompat), and colours given
 * either as a colour resource or as a theme attribute.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * The colour of a theme attribute (R.attr.x) in the context's theme, or of a colour resource
     * (R.color.x) when the id names one.
     */
    public static int resolveColor(Context context, int id) {
        if (isAttr(context, id)) {
            return resolveAttrColor(context, id);
        }
        return getColor(context, id);
    }

    /** The colour a theme attribute points at (a colour value or a colour resource); 0 if unset. */
    public static int resolveAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT) {
            return getColor(context, value.resourceId);
        }
        return value.data;
    }

    private static boolean isAttr(Context context, int id) {
        try {
            return "attr".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
