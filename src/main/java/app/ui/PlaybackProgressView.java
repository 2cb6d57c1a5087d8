/*
 * Draws a filled bar whose width follows playback progress read from a ProgressSource. setModel
 * registers two listeners on the model's event dispatcher. The progress listener recomputes
 * position divided by duration, and the reset listener sets progress back to zero. Both request a
 * redraw with postInvalidate, which can be called from any thread. draw then fills a rectangle
 * from the left edge to that fraction of the view's width.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * A {@link View} that displays the current progress of playback
 */

public class PlaybackProgressView extends View implements
        ModelView<ProgressSource> {

    /** The bounds. */
    private final Rect bounds;

    /** The model. */
    private ProgressSource model;

    /** The paint. */
    private final Paint paint;

    /** The progress. */
    private float progress;

    /** The Constant progressListener. */
    private final ProgressChangeListener progressListener = new ProgressChangeListener() {

        @Override
        public void onEvent(final Event event) {
            update((ProgressChangeEvent) event);
        }

        public void update(ProgressChangeEvent event) {
            if (model != null) {
                final int duration = model.getDuration();
                // A duration of zero or less gives an empty bar instead of a division.
                if (duration > 0) {
                    // Position 30000 over duration 120000 gives 0.25; nothing clamps the value to
                    // the range 0 to 1.
                    progress = ((float) model.getPosition()) / ((float) duration);
                } else {
                    progress = 0;
                }

                postInvalidate();
            }
        }

    };

    /** The Constant resetListener. */
    private final ResetListener resetListener = new ResetListener() {

        @Override
        public void onEvent(final Event event) {
            reset((ResetEvent) event);
        }

        public void reset(ResetEvent event) {
            if (model != null) {
                progress = 0;
                postInvalidate();
            }
        }

    };

    /**
     * Instantiates a new playback progress view.
     * 
     * @param context
     */
    public PlaybackProgressView(final Context context) {
        super(context);

        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(0xFF6E99F8);

        this.bounds = new Rect();
    }

    /* (non-Javadoc)
     * @see android.view.View#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(final Canvas canvas) {
        // With progress 0.25 and width 400 the bar spans 0 to 100 px; super.draw runs afterwards,
        // so anything the View itself paints lands on top of the bar.
        bounds.set(0, 0, (int) (getWidth() * progress), getHeight());

        canvas.drawRect(bounds, paint);
        super.draw(canvas);
    }

    /* (non-Javadoc)
     * @see ModelView#setModel(java.lang.Object)
     */
    @Override
    public void setModel(final ProgressSource model) {
        this.model = model;
        // The model must be non-null, since its dispatcher is dereferenced at once.
        model.getEventDispatcher().addListener(progressListener);
        model.getEventDispatcher().addListener(resetListener);
    }

}
