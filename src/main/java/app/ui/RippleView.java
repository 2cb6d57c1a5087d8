/*
 * Draws concentric stroked circles around the view's centre, on top of whatever the base View
 * draws. The radius and alpha arrays are rebuilt from the starting size, circle count and starting
 * alpha when the view is resized or one of those settings changes. draw only walks these arrays.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class RippleView extends View {

    private Paint paint;
    private int   width;
    private int   height;
    private int   centerX;
    private int   centerY;
    private int   startingRaySize = 50;
    private int numCircles     = 3;
    private int startingAlpha  = 150;
    public  int highlightIndex = -1;
    private int[] circleRadii;
    private int[] circleAlphas;

    public RippleView(Context context) {
        super(context);
        initPaint();
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        centerX = width / 2;
        centerY = height / 2;
        updateCircles();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Each radius grows by half the starting size and each alpha halves. The last alpha is then
     * scaled by 0.4 and truncated, so the defaults 50, 3 and 150 give radii 50, 75 and 100 and
     * alphas 150, 75 and 14. numCircles must be at least 1, or indexing the last alpha fails.
     */
    private void updateCircles() {
        circleRadii = new int[numCircles];
        circleAlphas = new int[numCircles];
        int size = startingRaySize;
        int alpha = startingAlpha;
        for(int i = 0; i < circleRadii.length; i++) {
            circleRadii[i] = (int) (size + 0.5f * size * i);
            circleAlphas[i] = alpha;
            alpha /= 2;
        }
        circleAlphas[circleAlphas.length - 1] *= 0.4f;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStrokeWidth(2); 
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ColorUtils.getColor(getContext(), R.color.mxm_red));
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawCircles(canvas);
    }

    /**
     * This reads the arrays built by updateCircles, so it needs an earlier size change or setter
     * call. The setters rebuild the arrays but do not invalidate, so callers must request a
     * redraw.
     */
    public void drawCircles(Canvas canvas) {
        for (int i = 0; i < circleRadii.length; i++) {
            paint.setAlpha(circleAlphas[i]);
            canvas.drawCircle(centerX, centerY, circleRadii[i], paint);
        }
    }

    public void setStartingRaySize(int size) {
        startingRaySize = size;
        updateCircles();
    }

    public void setNumCircles(int size) {
        numCircles = size;
        updateCircles();
    }

    public void setStartingAlpha(int alpha) {
        startingAlpha = alpha;
        updateCircles();
    }

}
