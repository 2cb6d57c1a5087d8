/*
 * Draws a horizontal bar whose two progress layers sweep again and again from empty to full, in
 * place of the platform's indeterminate animation. The constructor reads two colours and a
 * duration from styled attributes, swaps in the platform horizontal progress drawable and
 * recolours its layers. It then sets the maximum to 1000 and calls the overridden
 * setIndeterminate, which starts an animator set driving progress and secondaryProgress from 0 to
 * 1000 with endless repeats.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

/**
 * Componente de barra de progresso com estilo Material Design. Neste componente pode ser
 * informado a barra de progresso, barra de progresso secundária e fundo.
 */
public class MaterialProgressBar extends ProgressBar {

    private Animator animator = null;
    /**
     * Length of one sweep in milliseconds, given to each layer animator and to the set.
     */
    private final int duration;

    /**
     * Construtor padrão.
     *
     * @param context
     *      O contexto da View.
     */
    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    /**
     * Construtor padrão.
     *
     * @param context
     *      O contexto da View,
     * @param attrs
     *      Os atributos de configuração da View, utilizando de AppResources2.class
     */
    public MaterialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, -1); // use a invalid value
    }

    /**
     * Construtor padrão.
     *
     * @param context
     *      O Contexto da ProgressBar,
     * @param attrs
     *      Atributos de configuração da ProgressBar,
     * @param defStyle
     *      O estilo definido para a ProgressBar.
     */
    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int progressBackgroundColor = 0;
        int progressColor = 0;
        // Colours default to 0 when the attribute is absent, and the duration to the platform
        // medium animation time; the array is recycled in finally even if a read throws.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MaterialProgressBar, defStyle, 0);
        try {
            progressBackgroundColor = ta.getColor(
                    R.styleable.MaterialProgressBar_backgroundColour,
                    progressBackgroundColor);
            progressColor = ta.getColor(
                    R.styleable.MaterialProgressBar_progressColour,
                    progressColor);

            int defaultDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
            duration = ta.getInteger(R.styleable.MaterialProgressBar_duration, defaultDuration);
        } finally {
            ta.recycle();
        }

        // The platform horizontal drawable is a layer list carrying the background, progress and
        // secondary progress ids that applyColors looks up.
        setProgressDrawable(context.getResources().getDrawable(android.R.drawable.progress_horizontal));

        applyColors(progressBackgroundColor, progressColor);
        // in order to start animating upon creation.
        setMax(1000);
        // The platform indeterminate mode is turned off so the progress layers are drawn; the next
        // call reaches the override, which does not read its argument.
        super.setIndeterminate(false);
        setIndeterminate(true);
    }

    private void applyColors(final int progressBackgroundColor, final int progressColor) {
        LayerDrawable layerDrawable = (LayerDrawable) getProgressDrawable();
        if (layerDrawable != null) {
            // Mutating first keeps the colour changes from reaching other drawables loaded from
            // the same resource.
            layerDrawable.mutate();

            layerDrawable.setDrawableByLayerId(android.R.id.background, createShape(progressBackgroundColor));
            // The primary progress layer takes the background colour and the secondary layer the
            // progress colour.
            layerDrawable.setDrawableByLayerId(android.R.id.progress, createProgressLayer(progressBackgroundColor));
            layerDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, createProgressLayer(progressColor));
        }
    }

    private Drawable createProgressLayer(int color) {
        ShapeDrawable shape = createShape(color);
        // Horizontal clipping from the start edge shows a share of the shape matching the bar's
        // level, so a progress of 500 out of 1000 shows the first half.
        ClipDrawable progress = new ClipDrawable(shape, Gravity.START, ClipDrawable.HORIZONTAL);
        return progress;
    }

    private ShapeDrawable createShape(int color) {
        ShapeDrawable drawable = new ShapeDrawable();
        setShapeColor(drawable, color);
        return drawable;
    }

    private void setShapeColor(ShapeDrawable drawable, int color) {
        Paint paint = drawable.getPaint();
        paint.setColor(color);
    }


    @Override
    public synchronized void setIndeterminate(boolean indeterminate) {
        // A set already started, which with endless repeats stays started, is left running;
        // otherwise a new one is built and started.
        if (isAnimatorRunning()) {
            return;
        }

        animator = createAnimator();
        animator.setTarget(this);
        animator.start();
    }

    private boolean isAnimatorRunning() {
        return animator != null && animator.isStarted();
    }

    private Animator createAnimator() {
        ObjectAnimator progressAnimator = createLayerAnimator("progress", new AccelerateInterpolator());
        ObjectAnimator secondaryProgressAnimator = createLayerAnimator("secondaryProgress", new DecelerateInterpolator());

        AnimatorSet animator = new AnimatorSet();
        // The accelerating primary layer lags the decelerating secondary one, so the secondary
        // edge leads each sweep and the primary catches up at the end.
        animator.playTogether(secondaryProgressAnimator, progressAnimator);
        animator.setDuration(duration);
        return animator;
    }

    private ObjectAnimator createLayerAnimator(final String targetName,
                                               final Interpolator interpolator) {
        // Matches the maximum of 1000 set in the constructor, so each sweep runs from empty to
        // full.
        final int fullLength = 1000;

        ObjectAnimator animator = ObjectAnimator.ofInt(this, targetName, 0, fullLength);
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        return animator;
    }

}
