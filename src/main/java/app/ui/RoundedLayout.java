/*
 * Clips a MediaViewWrapper's drawing to its bounds, with the top two corners rounded by 3 dp and
 * square bottom corners. The clip path is rebuilt whenever the size changes.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class RoundedLayout extends MediaViewWrapper {
	protected float cornerRadiusDp = 3.0f;
	protected float cornerRadiusPx = -1.0f;
	protected Paint paint;

	protected Path clipPath;

	protected RectF clipRect;

	public RoundedLayout(Context context) {
		super(context);
		this.initialize();
	}

	public RoundedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize();
	}

	private void updateClipPath() {
		this.clipRect = new RectF(0.0f, 0.0f, ((float) this.getWidth()), ((float) this.getHeight()));
		this.clipPath.reset();
		// The radii array holds x,y pairs for top-left, top-right, bottom-right and bottom-left,
		// so only the first four values round anything.
		this.clipPath.addRoundRect(this.clipRect, new float[]{this.cornerRadiusPx, this.cornerRadiusPx,
				this.cornerRadiusPx, this.cornerRadiusPx, 0.0f, 0.0f, 0.0f, 0.0f}, Path.Direction.CW);
	}

	protected void initialize() {
		// Lets onDraw run, since the clip is applied there.
		this.setWillNotDraw(false);
		this.cornerRadiusPx = ViewUtils.dpToPx(this.cornerRadiusDp, this.getContext());
		this.clipPath = new Path();
		this.paint = new Paint();
		this.paint.setColor(Color.TRANSPARENT);
		this.paint.setStyle(Paint.Style.FILL);
		// Built at 0×0 before layout; onSizeChanged rebuilds it once the real size is known.
		this.updateClipPath();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.clipPath(this.clipPath);
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.updateClipPath();
	}
}
