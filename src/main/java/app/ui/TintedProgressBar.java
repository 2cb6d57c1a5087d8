/*
 * A ProgressBar that tints its indeterminate drawable from the MXMProgressBar drawableColor
 * attribute. When the attribute is present, the colour is combined with the drawable through a
 * MULTIPLY colour filter. The context-only constructor skips attribute handling, so that bar stays
 * untinted.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TintedProgressBar extends ProgressBar {

    public TintedProgressBar(Context context) {
        super(context);
    }

    public TintedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public TintedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MXMProgressBar, 0, 0
        );

        try {
            // Integer.MAX_VALUE is the marker for an unset attribute, so a colour with exactly
            // that int value is never applied.
            int color = styledAttributes.getInt(
                    R.styleable.MXMProgressBar_drawableColor,
                    Integer.MAX_VALUE);

            if (color != Integer.MAX_VALUE) {
                PorterDuffColorFilter focusFilter = new PorterDuffColorFilter(color,
                        PorterDuff.Mode.MULTIPLY);

                // Only the indeterminate drawable gets the filter; the determinate progress
                // drawable keeps its own colours.
                getIndeterminateDrawable().setColorFilter(focusFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycled in finally, so the TypedArray is released even when reading or tinting
            // throws.
            styledAttributes.recycle();
        }
    }
}
