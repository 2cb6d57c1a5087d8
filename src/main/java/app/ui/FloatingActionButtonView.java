/*
 * Draws a floating action button as a shadowed filled circle with a bitmap icon in its middle,
 * darkened while pressed. The constructor reads the color, shadow and icon from styled attributes;
 * the setters change them and redraw. updateBounds computes the icon's target rectangle from the
 * view width and the small flag and runs again on each size change, icon change or small change.
 * onDraw draws the icon only once those bounds exist. onTouchEvent switches the painted color and
 * leaves click handling to View.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class FloatingActionButtonView extends View {

    /**
     * fillPaint holds the color currently painted, possibly darkened; the color field keeps the
     * base color to restore.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int touchSlop;
    private int color;
    private Bitmap bitmap;
    private Rect bitmapBounds, destRect;
    private boolean small = false;

    public FloatingActionButtonView(Context context) {
        this(context, null);
    }

    public FloatingActionButtonView(Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FloatingActionButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.FloatingActionButton);
        color = attributes.getColor(R
                .styleable.FloatingActionButton_fab_color, Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        // Shadow defaults are radius 10, dx 0, dy 3.5 and a black with alpha 100.
        fillPaint.setShadowLayer(
                attributes.getFloat(R
                        .styleable.FloatingActionButton_fab_shadowRadius, 10.0f
                ),
                attributes.getFloat(R
                        .styleable.FloatingActionButton_fab_shadowDx, 0),
                attributes.getFloat(R
                                .styleable.FloatingActionButton_fab_shadowDy, 3.5f
                ),
                attributes.getInteger(R
                                .styleable.FloatingActionButton_fab_shadowColor,
                        Color.argb(100, 0, 0, 0)
                )
        );

        Drawable drawable = attributes.getDrawable(R.styleable.FloatingActionButton_fab_drawable);
        // The icon must be a BitmapDrawable or the cast throws ClassCastException.
        if (null != drawable)
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        attributes.recycle();
        setWillNotDraw(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A software layer lets setShadowLayer draw on the circle, which hardware-accelerated
            // drawing ignores for shapes on older platform versions.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The scaled touch slop widens the bounds in isTouchOutside, so a finger drifting slightly
        // past the edge still counts as pressing.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Scales only the HSV value (brightness) by 0.8, so a value of 1.0 becomes 0.8 and hue and
     * saturation stay as they are.
     */
    public int darkenColor(int color) {
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        color = Color.HSVToColor(hsv);
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        fillPaint.setColor(color);
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        // A null drawable or one that is not a BitmapDrawable throws here.
        bitmap = ((BitmapDrawable) drawable).getBitmap();
        updateBounds();
        invalidate();
    }

    public void setSmall(boolean small) {
        this.small = small;
        updateBounds();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateBounds();
        invalidate();
    }

    private void updateBounds() {
        // Before the first layout destRect stays null, so onDraw leaves out the icon; a later size
        // change computes it.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        bitmapBounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Example for a width of 112: normal gives a margin of 112*16/56 = 32 and a 48 px icon
        // box; small gives 112*20/56 = 40 and a 32 px box. The vertical margin also comes from the
        // width, so the box is square only on a square view.
        float ratio = small ? 20f / 56f : 16f / 56f;

        int distance = (int) (getWidth() * ratio);
        destRect = new Rect(distance, distance, getWidth() - distance, getHeight() - distance);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is width/2.6, about 43 px for a width of 112, which leaves room inside the
        // view for the shadow.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, (float) (getWidth() / 2.6), fillPaint);
        if (bitmap != null && bitmapBounds != null && destRect != null) {
            canvas.drawBitmap(bitmap, bitmapBounds, destRect, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Darken only the painted color while pressed; the base color stays unchanged
        fillPaint.setColor(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || isTouchOutside(event) ? color : darkenColor(color));
        invalidate();
        // Passing the event to View keeps normal press and click handling.
        return super.onTouchEvent(event);
    }

    private boolean isTouchOutside(MotionEvent event) {
        boolean outside = false;
        try {
            // A null event counts as inside.
            if (event != null) {
                if (event.getX() < -touchSlop || event.getX() > getWidth() + touchSlop
                        || event.getY() < -touchSlop || event.getY() > getHeight() + touchSlop) {
                    outside = true;
                }
            }
        } catch (Exception e) {

        }

        return outside;
    }
}
