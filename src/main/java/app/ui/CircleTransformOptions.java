package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Builds the Picasso transformation that crops an image to a circle (the default), with an
 * optional border ring drawn inside its edge. Border width is in dp; the colour defaults to white.
 * Every setter returns this, so the options chain into build().
 */
public class CircleTransformOptions {
    private static final float DEFAULT_BORDER_WIDTH_DP = 2f;

    private boolean circle = true;
    private boolean border = false;
    private int borderColor = Color.WHITE;
    private float borderWidth = DEFAULT_BORDER_WIDTH_DP;

    public CircleTransformOptions setCircle(boolean circle) {
        this.circle = circle;
        return this;
    }

    public CircleTransformOptions circle(boolean circle) {
        return setCircle(circle);
    }

    public CircleTransformOptions setCircular(boolean circle) {
        return setCircle(circle);
    }

    public CircleTransformOptions setEnabled(boolean circle) {
        return setCircle(circle);
    }

    public CircleTransformOptions setBorderEnabled(boolean border) {
        this.border = border;
        return this;
    }

    public CircleTransformOptions setBordered(boolean border) {
        return setBorderEnabled(border);
    }

    public CircleTransformOptions setDrawBorder(boolean border) {
        return setBorderEnabled(border);
    }

    public CircleTransformOptions withBorder(boolean border) {
        return setBorderEnabled(border);
    }

    /** Sets the ring colour and turns the border on. */
    public CircleTransformOptions setBorderColor(int color) {
        this.borderColor = color;
        this.border = true;
        return this;
    }

    /** Sets the ring width in dp and turns the border on (0 or less turns it off). */
    public CircleTransformOptions setBorderWidth(float widthDp) {
        this.borderWidth = widthDp;
        this.border = widthDp > 0;
        return this;
    }

    public Transformation build() {
        return new CircleTransformation(circle, border,
                borderColor, borderWidth * Resources.getSystem().getDisplayMetrics().density);
    }

    private static final class CircleTransformation implements Transformation {
        private final boolean circle;
        private final boolean border;
        private final int borderColor;
        private final float borderWidthPx;

        CircleTransformation(boolean circle, boolean border, int borderColor, float borderWidthPx) {
            this.circle = circle;
            this.border = border;
            this.borderColor = borderColor;
            this.borderWidthPx = borderWidthPx;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            if (!circle && !border) {
                return source;
            }
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float r = size / 2f;
            if (circle) {
                canvas.drawCircle(r, r, r, paint);
            } else {
                canvas.drawRect(0, 0, size, size, paint);
            }
            if (border && borderWidthPx > 0) {
                Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
                ring.setStyle(Paint.Style.STROKE);
                ring.setColor(borderColor);
                ring.setStrokeWidth(borderWidthPx);
                float inset = borderWidthPx / 2f;
                if (circle) {
                    canvas.drawCircle(r, r, r - inset, ring);
                } else {
                    canvas.drawRect(inset, inset, size - inset, size - inset, ring);
                }
            }
            if (squared != source) {
                squared.recycle();
            }
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            return "circle:" + circle + ":border:" + border + ":" + borderColor + ":" + borderWidthPx;
        }
    }
}
