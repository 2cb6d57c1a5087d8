/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style native ad view): its built-in icons, drawn as plain shapes. */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class AdIconSet {
    private static final int SIZE = 48;

    public Bitmap infoBitmap;
    public Bitmap dismissBitmap;
    public Bitmap collapseBitmap;
    public Bitmap expandBitmap;

    public void load() {
        infoBitmap = circle(Color.rgb(0x33, 0x66, 0xCC));
        dismissBitmap = circle(Color.rgb(0x99, 0x99, 0x99));
        collapseBitmap = circle(Color.rgb(0x55, 0x55, 0x55));
        expandBitmap = circle(Color.rgb(0x22, 0x99, 0x55));
    }

    private static Bitmap circle(int color) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        return bitmap;
    }
}
