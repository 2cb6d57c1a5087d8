/*
 * Draws a thin horizontal progress bar that follows a playback source. bind registers three
 * listeners on the source. A start event cancels any running animation. Change and seek events
 * read the source's duration and position and animate the bar toward a point 250 ahead. The bar's
 * maximum is 10000, so positions map to parts per ten thousand. lastProgress keeps change events
 * from moving the bar backward, a seek resets it, and release stops animating and drops the view
 * and source.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class LyricsProgressBar extends RelativeLayout implements ProgressBindable {
    private ObjectAnimator animator;
    /**
     * Source position at the last animation start; -1 lets the next position through whatever its
     * value.
     */
    private AtomicInteger lastProgress = new AtomicInteger(-1);
    private ProgressBar progressBar;
    private ProgressListener progressListener = new ProgressStartListener() {
        @Override
        public void onEvent(ProgressEvent event) {
            onStart((StartEvent) event);
        }

        public void onStart(StartEvent event) {
            LyricsProgressBar.this.cancelAnimation();
        }
    };
    private ProgressSource source;
    private ProgressListener trackListener = new ProgressSeekListener() {
        @Override
        public void onEvent(ProgressEvent event) {
            onSeek((SeekEvent) event);
        }

        public void onSeek(SeekEvent event) {
            if (LyricsProgressBar.this.source != null) {
                // Resetting to -1 lets a backward seek animate; otherwise the lower position would
                // be rejected by animateProgress.
                LyricsProgressBar.this.lastProgress.set(-1);
                LyricsProgressBar.this.animateProgress(LyricsProgressBar.this.source.getDuration(), LyricsProgressBar.this.source.getPosition());
            }
        }
    };
    private ProgressListener updateListener = new ProgressChangeListener() {
        @Override
        public void onChange(ChangeEvent event) {
            if (LyricsProgressBar.this.source != null) {
                LyricsProgressBar.this.animateProgress(LyricsProgressBar.this.source.getDuration(), LyricsProgressBar.this.source.getPosition());
            }
        }
    };

    public LyricsProgressBar(Context context, int height) {
        super(context);
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        this.progressBar.setLayoutParams(progressParams);
        Drawable background = new ColorDrawable(0);
        Drawable secondaryProgress = new ColorDrawable(0);
        Drawable primary = new ColorDrawable(Color.parseColor("#4080ff"));
        // Only the third layer is coloured, and the ScaleDrawable shows it in proportion to the
        // progress level; the two transparent layers fill the background and secondary slots.
        Drawable[] drawables = new Drawable[]{background, secondaryProgress, new ScaleDrawable(primary, 8388611, 1.0f, -1.0f)};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        // These ids tell ProgressBar which layer serves as background, secondary progress and
        // progress.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        this.progressBar.setProgressDrawable(layerDrawable);
        // 10000 matches the Drawable level range, and animateProgress scales positions to the same
        // maximum.
        this.progressBar.setMax(10000);
        addView(this.progressBar);
    }

    // animates the bar (scaled to 10000) from the current position up to 250 ms ahead
    private void animateProgress(int duration, int position) {
        // Any running animation stops first, even when the new position is then rejected.
        cancelAnimation();
        if (this.lastProgress.get() < position) {
            // A position at or past the duration does not animate, which also avoids dividing by a
            // zero duration.
            if (duration > position) {
                // The long multiply avoids int overflow, e.g. duration 200000 and position 50000
                // give from 2500 and to 50250*10000/200000 = 2512.
                int progressFrom = (int) (((long) position * 10000) / duration);
                int progressTo = (int) (((long) Math.min(250 + position, duration) * 10000) / duration);
                this.animator = ObjectAnimator.ofInt(this.progressBar, "progress", new int[]{progressFrom, progressTo});
                // Shorter near the end, e.g. with 100 left the animation lasts 100 and ends
                // exactly at 10000.
                this.animator.setDuration((long) Math.min(250, duration - position));
                this.animator.setInterpolator(new LinearInterpolator());
                this.animator.start();
                this.lastProgress.set(position);
            }
        }
    }

    private void cancelAnimation() {
        if (this.animator != null) {
            this.animator.cancel();
            // Clearing the target drops the animator's reference to the progress bar.
            this.animator.setTarget(null);
            this.animator = null;
            this.progressBar.clearAnimation();
        }
    }

    @Override
    public void bind(ProgressSource source) {
        // release does not unregister these listeners; afterwards the change and seek listeners do
        // nothing because source is null.
        this.source = source;
        ListenerRegistry<ProgressListener, ProgressEvent> listeners = source.getListeners();
        listeners.register(this.progressListener);
        listeners.register(this.updateListener);
        listeners.register(this.trackListener);
    }

    public void release() {
        cancelAnimation();
        this.progressBar = null;
        this.source = null;
    }
}
