/*
 * An AppCompat image view whose optional srcColor XML attribute tints the drawable by multiplying
 * it with that color.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TintedImageView extends AppCompatImageView {

    public TintedImageView(Context context) {
        super(context);
    }

    public TintedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TintedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final Theme theme = context.getTheme();
        final TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.MXMImageView, 0, 0);
        try {
            // Integer.MAX_VALUE marks an absent attribute, so a color equal to that exact value is
            // also ignored.
            final int srcColor = array.getColor(R.styleable.MXMImageView_srcColor, Integer.MAX_VALUE);
            if (srcColor != Integer.MAX_VALUE) {
                setSrcColor(srcColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycled in finally so the TypedArray is released even when reading it throws.
            array.recycle();
        }

    }

    public void setSrcColor(int srcColor) {
        // MULTIPLY multiplies each channel, alpha included, by the color's channel, so white areas
        // take the color and transparent areas stay transparent. Each call replaces the previous
        // filter.
        setColorFilter(new PorterDuffColorFilter(srcColor, PorterDuff.Mode.MULTIPLY));
    }
}
