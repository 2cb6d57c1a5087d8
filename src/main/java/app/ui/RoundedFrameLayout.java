/*
 * A FrameLayout that clips its own drawing to a rectangle whose four corners can each be rounded
 * or left square. updatePath turns the corner flags and the pixel radius into a path; it runs
 * after construction, on every size change and whenever the radius or the corner flags change, and
 * onDraw applies that path as a clip. Subclasses can fix corners by overriding the corner hooks
 * and change the default size by setting cornerRadiusDp before initView runs.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedFrameLayout extends FrameLayout {
    /**
     * In dp; initView converts it to pixels once. The field initializer has already run when the
     * constructor calls initView.
     */
    protected float cornerRadiusDp = 3;
    protected float cornerRadius = -1;
    protected Path clipPath;

    protected boolean roundTopLeft = true;
    protected boolean roundTopRight = true;
    protected boolean roundBottomRight = true;
    protected boolean roundBottomLeft = true;

    public RoundedFrameLayout(Context context) {
        super(context);
        initView();
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    protected void initView() {
        // ViewGroups skip onDraw by default; clearing the flag lets onDraw apply the clip.
        setWillNotDraw(false);

        cornerRadius = ViewUtils.dpToPx(cornerRadiusDp, getContext());

        clipPath = new Path();
        updatePath();
    }

    private void updatePath() {
        // Goes through the overridable hooks rather than the fields, so a subclass's fixed answers
        // take precedence; an unrounded corner gets radius 0, which makes it square.
        float topLeftRadius = isTopLeftRounded() ? cornerRadius : 0f;
        float topRightRadius = isTopRightRounded() ? cornerRadius : 0f;
        float bottomRightRadius = isBottomRightRounded() ? cornerRadius : 0f;
        float bottomLeftRadius = isBottomLeftRounded() ? cornerRadius : 0f;

        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        clipPath.reset();
        // Eight values, an x and y radius per corner, clockwise from top-left, in the order
        // Path.addRoundRect expects.
        clipPath.addRoundRect(bounds,
                new float[]{
                        topLeftRadius, topLeftRadius,
                        topRightRadius, topRightRadius,
                        bottomRightRadius, bottomRightRadius,
                        bottomLeftRadius, bottomLeftRadius
                }, Path.Direction.CW);

        // Requests a redraw so that the new shape shows on the next frame.
        invalidate();
    }

    /**
     * The value is used as pixels and not converted from dp: setCornerRadius(16) gives 16 px at
     * any density.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        updatePath();
    }

    public void setRounded(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        roundTopLeft = topLeft;
        roundTopRight = topRight;
        roundBottomRight = bottomRight;
        roundBottomLeft = bottomLeft;
        updatePath();
    }

    protected boolean isTopLeftRounded() {
        return roundTopLeft;
    }

    protected boolean isTopRightRounded() {
        return roundTopRight;
    }

    protected boolean isBottomRightRounded() {
        return roundBottomRight;
    }

    protected boolean isBottomLeftRounded() {
        return roundBottomLeft;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception is printed; if clipPath throws, the base drawing is skipped for this
        // frame.
        try {
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }
}
