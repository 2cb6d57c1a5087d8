/*
 * Draws a play or pause icon as filled paths on a transparent, clickable button. setChecked picks
 * the icon and requests a redraw. On each draw, onDraw rebuilds the chosen paths from fixed points
 * on a 100-unit grid scaled to the canvas, then lets Button draw on top.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.widget.Button;

public class PlayPauseButton extends Button {
    private boolean checked = false;
    private final Path pauseLeftPath = new Path();
    private final Path pauseRightPath = new Path();
    private final Path playPath = new Path();
    /**
     * One gray, anti-aliased fill-and-stroke paint with round caps is shared by both icons.
     */
    private final Paint paint = new Paint() {
        {
            setStyle(Paint.Style.FILL_AND_STROKE);
            setStrokeCap(Paint.Cap.ROUND);
            setStrokeWidth(3);
            setAntiAlias(true);
            setColor(0xFF666666);
        }
    };

    public PlayPauseButton(Context context) {
        super(context);

        setClickable(true);
        setBackgroundColor(Color.TRANSPARENT);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Fall back to software rendering on hardware-accelerated canvases before API 17
        if (canvas.isHardwareAccelerated() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // Points are on a 0 to 100 grid; on a 200 by 120 canvas scale is 2, so (26.5, 15.5) lands
        // at (53, 31). Using the larger side means that on a non-square canvas the icon can extend
        // past the shorter side.
        float scale = Math.max(canvas.getWidth(), canvas.getHeight()) / 100F;

        // When checked is true the play triangle is drawn, otherwise the two pause bars.
        if (checked) {
            // Rewinding clears the previous frame's points so the path does not keep growing on
            // every draw.
            playPath.rewind();
            playPath.moveTo(26.5F * scale, 15.5F * scale);
            playPath.lineTo(26.5F * scale, 84.5F * scale);
            playPath.lineTo(90.0F * scale, 50.F * scale);
            playPath.lineTo(26.5F * scale, 15.5F * scale);
            playPath.close();

            canvas.drawPath(playPath, paint);
        } else {
            // Each pause bar is 16 units wide and 58 tall, and the two bars are 10 units apart.
            pauseLeftPath.rewind();
            pauseLeftPath.moveTo(29.0F * scale, 21.0F * scale);
            pauseLeftPath.lineTo(29.0F * scale, 79.0F * scale);
            pauseLeftPath.lineTo(45.0F * scale, 79.0F * scale);
            pauseLeftPath.lineTo(45.0F * scale, 21.0F * scale);
            pauseLeftPath.lineTo(29.0F * scale, 21.0F * scale);
            pauseLeftPath.close();

            pauseRightPath.rewind();
            pauseRightPath.moveTo(55.0F * scale, 21.0F * scale);
            pauseRightPath.lineTo(55.0F * scale, 79.0F * scale);
            pauseRightPath.lineTo(71.0F * scale, 79.0F * scale);
            pauseRightPath.lineTo(71.0F * scale, 21.0F * scale);
            pauseRightPath.lineTo(55.0F * scale, 21.0F * scale);
            pauseRightPath.close();

            canvas.drawPath(pauseLeftPath, paint);
            canvas.drawPath(pauseRightPath, paint);
        }

        // Button's own content is drawn after, and so over, the icon.
        super.onDraw(canvas);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Invalidating makes onDraw run again so the newly chosen icon appears.
        this.refreshDrawableState();
        this.invalidate();
    }
}
