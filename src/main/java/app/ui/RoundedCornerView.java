/*
 * Draws a view clipped to a rounded rectangle, optionally with a translucent dark overlay and a
 * stroked border on top of its content. The clip path and bounds are built in initView and rebuilt
 * in onSizeChanged; on API 21 and later an outline provider clips to the same radius. onDraw clips
 * first, lets the base class draw, then adds the overlay and border according to two flags the
 * callers set.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

public class RoundedCornerView extends BaseView {
    protected Path clipPath;
    /**
     * Stays -1 only until initView replaces it with getDefaultRadius() converted from dp, so
     * subclasses change the radius by overriding that method.
     */
    protected float cornerRadius = -1;
    protected RectF bounds;
    private Paint protectionPaint;
    private boolean drawProtectionLayer;
    /**
     * initView turns this into 0.5 × 255 = 127.5, truncated to 127 by the int cast.
     */
    private float protectionAlpha = 0.5f;
    private int protectionColor = 0xFF000000;
    private Paint borderPaint;
    private boolean drawBorder;

    public RoundedCornerView(Context context) {
        super(context);
        initView();
    }

    public RoundedCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RoundedCornerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    protected void initView() {
        cornerRadius = ViewUtils.dpToPx(getDefaultRadius(), getContext());
        clipPath = new Path();
        // The view has not been laid out during construction, so width and height are 0 here;
        // onSizeChanged rebuilds both with the real size.
        bounds = new RectF(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setClipToOutline(true);
            setOutlineProvider(new ViewOutlineProvider() {

                @Override
                public void getOutline(View view, Outline outline) {
                    // Reads the size and radius each time the outline is queried, so it follows
                    // later size changes without rebuilding.
                    outline.setRoundRect(0, 0, getWidth(), getHeight(), cornerRadius);
                }
            });
        }

        protectionPaint = new Paint();
        protectionPaint.setColor(protectionColor);
        protectionPaint.setAlpha((int) (protectionAlpha * 255f));

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        // 2 dp, rounded to whole pixels.
        int strokeWidth = Math.round(ViewUtils.dpToPx(2, getContext()));
        borderPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0, 0, getWidth(), getHeight());
        // Reset before adding, so the old rectangle is not kept alongside the new one.
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping before the base draw keeps the content, the overlay and the border inside the
        // rounded shape.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        if (drawProtectionLayer) {
            canvas.drawRect(bounds, protectionPaint);
        }
        if (drawBorder) {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
        }
    }

    public void setBorderColor(int color, float alpha) {
        // Only the RGB channels of color are kept and alpha replaces its alpha. Example: alpha 0.5
        // gives round(127.5) = 128.
        borderPaint.setARGB(Math.round(255f * alpha), Color.red(color), Color.green(color), Color.blue(color));
        borderPaint.getColor();
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }

    public void setDrawProtectionLayer(boolean drawMask) {
        this.drawProtectionLayer = drawMask;
    }

    public float getDefaultRadius() {
        return 16;
    }

}
