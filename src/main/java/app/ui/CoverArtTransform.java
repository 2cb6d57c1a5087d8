/*
 * Picasso transformation that renders any cover image into a 128 by 128 pixel tile with rounded
 * corners and a colour layer on top. transform first paints an opaque rounded-rect mask. It then
 * draws the source into the mask with SRC_IN, so only pixels inside the corners survive. Finally
 * it fills the same rounded rect with the given colour and recycles the input.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.lang.ref.WeakReference;

import com.squareup.picasso.Transformation;

public class CoverArtTransform implements Transformation {

    private WeakReference<Context> contextRef;
    private int color;
    private int radius;
    private String keyPrefix;

    public CoverArtTransform(Context weakContext, int radius, int color, String keyPrefix) {
        contextRef = new WeakReference<>(weakContext);
        this.radius = radius;
        this.color = color;
        this.keyPrefix = keyPrefix;
    }

    @Override
    public String key() {
        // The key ignores radius and color, so Picasso's cache tells instances apart only by
        // keyPrefix.
        return keyPrefix + "dark_cover_art";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (source == null)
            return null;
        int width = source.getWidth();
        int height = source.getHeight();

        int size = 128;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Rect destination = new Rect(0, 0, size, size);
        // The whole source is scaled into the square, so non-square images are stretched rather
        // than cropped.
        Rect source_canvasRect = new Rect(0, 0, width, height);
        final RectF rect = new RectF(destination);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xff000000);

        canvas.drawRoundRect(rect, radius, radius, paint);

        final Paint bitmapPaint = new Paint();
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        canvas.drawBitmap(source, source_canvasRect, rect, bitmapPaint);
        Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(color);

        // Drawn with the default blend mode, so a translucent colour tints or darkens the image
        // while an opaque one hides it.
        canvas.drawRoundRect(rect, radius, radius, overlayPaint);

        // Picasso expects the input to be recycled when a new bitmap is returned.
        source.recycle();

        return output;
    }
}
