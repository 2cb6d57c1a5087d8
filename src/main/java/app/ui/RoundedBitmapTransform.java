/*
 * Picasso transformation that draws a bitmap scaled into a rounded rectangle. The output size is
 * either set beforehand or taken from the first source. An opaque rounded mask is painted first
 * and the source is drawn over it with SRC_IN, so only pixels inside the corners remain. The input
 * is then recycled.
 */
package app.ui;

import android.graphics.Bitmap;
import com.squareup.picasso.Transformation;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class RoundedBitmapTransform implements Transformation {

    /**
     * -1 means unset; transform fills the value in from the source.
     */
    private int width = -1;
    private int height = -1;
    private float radius;
    private String keyPrefix;

    public RoundedBitmapTransform(float radius, String keyPrefix) {
        this.keyPrefix = keyPrefix;
        this.radius = radius;
    }

    public RoundedBitmapTransform(float radius) {
        this(radius,null);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * A null prefix is ignored, so the prefix cannot be cleared here.
     */
    public void setKeyPrefix(String keyPrefix) {
        if(keyPrefix == null){
            return;
        }
        this.keyPrefix = keyPrefix;
    }

    @Override
    public String key() {
        // Without a prefix the concatenation starts with the text null. The output size is not
        // part of the key.
        return keyPrefix + "round:" + radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (source == null)
            return null;

        int w = source.getWidth();
        int h = source.getHeight();

        // The chosen size is written back to the field, so every later source reuses the first
        // source's size.
        if (height < 0) {
            height = h;
        }

        if (width < 0) {
            width = w;
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Rect sourceRect = new Rect(0, 0, w, h);
        Rect destinationRect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(destinationRect);
        Canvas canvas = new Canvas(output);
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(0xff000000);
        canvas.drawRoundRect(rectF, radius, radius, maskPaint);
        Paint sourcePaint = new Paint();
        sourcePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        sourcePaint.setDither(true);
        sourcePaint.setFilterBitmap(true);
        canvas.drawBitmap(source, sourceRect,
                rectF, sourcePaint);

        // Picasso expects the input to be recycled when a new bitmap is returned.
        source.recycle();
        return output;
    }
}
