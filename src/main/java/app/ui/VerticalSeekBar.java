/*
 * Turns a SeekBar on its side. Measuring and sizing swap width and height, and onDraw rotates the
 * canvas −90° and shifts it into place. onTouchEvent maps the touch's vertical position to
 * progress, with the top at max. The caller's listener is kept in userListener and called from
 * onTouchEvent, not registered with SeekBar. Optional vibration fires when a drag lands on 0 or
 * max.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    private SeekBar.OnSeekBarChangeListener userListener;
    private boolean vibrationEnabled = false;
    private Vibrator vibrator;
    private int lastProgress = -1;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Hands the superclass swapped dimensions so it lays out its track along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        // Measures as a horizontal bar with swapped specs, then swaps the result back; a 40×300
        // slot measures as 300×40 and reports 40×300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        // Stored instead of passed to super, so SeekBar itself never calls it; onTouchEvent does.
        this.userListener = listener;
    }

    @Override
    protected void onDraw(Canvas c) {
        // After the −90° turn, the horizontal drawing lies above the view; shifting by −height
        // brings it back, with the start of the track at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    /**
     * Kept so touch handling can toggle the thumb's pressed state.
     */
    Drawable thumbDrawable;

    @Override
    public void setThumb(Drawable thumb) {

        thumbDrawable = thumb;
        super.setThumb(thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                AppLogger.info("VerticalSeekBar", "ACTION_DOWN");
                if (userListener != null) {
                    userListener.onStartTrackingTouch(this);
                }
                if (thumbDrawable != null) {
                    thumbDrawable.setState(new int[]{android.R.attr.state_pressed});
                }
                break;

            case MotionEvent.ACTION_MOVE:
                AppLogger.info("VerticalSeekBar", "ACTION_MOVE");
                // Inverts y so the top is max: with max 100 and height 400, y=100 gives 100 − 25 =
                // 75. Drags beyond the bounds give out-of-range values, which setProgress clamps
                // to 0..max.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (userListener != null) {
                    userListener.onProgressChanged(this, getProgress(), true);
                }
                vibrateAtLimits();
                break;

            case MotionEvent.ACTION_UP:
                AppLogger.info("VerticalSeekBar", "ACTION_UP");
                if (userListener != null) {
                    userListener.onStopTrackingTouch(this);
                }
                if (thumbDrawable != null) {
                    thumbDrawable.setState(new int[0]);
                }
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                AppLogger.info("VerticalSeekBar", "ACTION_CANCEL");
                if (thumbDrawable != null) {
                    thumbDrawable.setState(new int[0]);
                }
                invalidate();
                break;
            default:
                AppLogger.info("VerticalSeekBar", "default");
                break;
        }
        // Every event is consumed while the bar is enabled.
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the swapped size handling so the thumb is positioned again for the rotated
        // layout after each progress change.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    private void vibrateAtLimits() {
        int progress = getProgress();
        // Vibrates only on arriving at a limit. Moving 99→100 vibrates, staying at 100 does not,
        // and the first move never does because lastProgress starts at −1.
        if (vibrationEnabled && lastProgress != -1 && progress != lastProgress && (progress == 0 || progress == getMax())) {
            vibrator.vibrate(50);
        }
        lastProgress = progress;
    }

    public void setVibrationEnable(boolean enable) {
        // The vibrator service is fetched only on the first enable; disabling keeps it.
        if (enable && vibrator == null) {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrationEnabled = enable;
    }
}
