package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Knob rotativo que converte o ângulo do toque em progresso e desenha uma máscara
 * sobre o disco de acordo com o progresso atual.
 */
public class KnobView extends ImageView {

    /**
     * Each edge's degrees are added to the knob angle before it is drawn, and they set where the
     * mask arc starts. LEFT, the default, adds 270.
     */
    public enum Edge {

        TOP(0),
        RIGHT(90),
        BOTTOM(180),
        LEFT(270);

        public int degrees;

        private Edge(int degrees) {
            this.degrees = degrees;
        }
    }

    public interface KnobListener {

        void onProgressChanged(final KnobView knob,
                final int progress);

        void onStopTrackingTouch(final KnobView knob);

        void onStartTrackingTouch(final KnobView knob);
    }

    private Matrix imageMatrix;

    private Paint clearPaint;
    private Paint bitmapPaint;
    private double drawScale;
    private double fitScale;
    private Bitmap backgroundBitmap;
    private Rect backgroundSrcRect;
    private Bitmap frameBitmap;
    private Rect frameSrcRect;
    private RectF imageBounds;

    private Bitmap clearLayerBitmap;

    private Edge rotationEdge;
    private double minDegrees;
    private double maxDegrees;
    private double currentDegrees = 0;

    private int maxProgress = 100;
    private boolean inverseProgress = false;
    private boolean progressByStep = false;
    private int progressStepNumber = -1;
    private boolean vibrationEnabled = false;
    private Vibrator vibrator;

    private double lastTouchAngle = 0;
    private double contentWidth = 0;
    private double contentHeight = 0;
    float drawnDegrees = 0;

    private boolean stepRotation = false;
    private float stepSize = -1;
    private int stepCount = -1;

    private KnobListener knobListener;
    int lastProgress = -1;

    public KnobView(Context context) {
        super(context);
        initView();
    }

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public KnobView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Método inicar a view, é feita uma inicialização comum dos atributos da View Independente
     * se a instanciação é feita por xml ou objeto.
     */
    @SuppressLint("NewApi")
    public void initView() {
        // This sets the default range of 0 to 360 from the LEFT edge. imageMatrix is still null
        // here, so setRotationBoundsInDegrees skips its matrix reset.
        setRotationBoundsInDegrees(Edge.LEFT, 360, 0);
        // This calls super directly because the override below ignores its argument. ImageView
        // applies the image matrix only with ScaleType.MATRIX.
        super.setScaleType(ScaleType.MATRIX);
        imageMatrix = new Matrix();

        setOnTouchListener(new KnobTouchListener());
        // we need the content size
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This only fills the content size if onSizeChanged has not set it yet. Once both
                // values are nonzero, this listener does nothing.
                if (contentWidth == 0 || contentHeight == 0) {
                    contentWidth = getHeight() - getPaddingLeft() - getPaddingRight();
                    contentHeight = getWidth() - getPaddingTop() - getPaddingBottom();

                    updateMatrix();
                }

            }
        });

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setDither(true);
        clearPaint.setAntiAlias(true);
    }

    /**
     * Método para atribuir o {@link android.graphics.Bitmap} utilizado como máscara do
     * KnoView para o desenho de cada progresso do Knob.
     *
     * @param layer
     * 	O {@link android.graphics.Bitmap} com o canal ALPHA.
     */
    public void setBackLayer(Bitmap layer) {
        clearLayerBitmap = layer;
        drawClearArc();
    }

    /**
     * Método para atribuir o {@link android.graphics.Bitmap} utilizado como máscara do
     * KnoView para o desenho de cada progresso do Knob através de recurso do projeto.
     *
     * @param drawableResId
     * 	Id do recurso ({@link android.graphics.drawable.Drawable} é utilizado
     * 	como máscara do Knob.
     */
    public void setBackLayer(int drawableResId) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inScaled = false;
        bitmapOptions.inDither = true;

        Resources resources = getContext().getResources();
        Bitmap maskBitmap = BitmapFactory.decodeResource(resources, drawableResId, bitmapOptions);
        setBackLayer(maskBitmap);
    }

    /**
     * Método para atribuir o {@link android.graphics.Bitmap} utilizado como plano de
     * fundo da View de KnobView.
     *
     * @param layer
     * 	O mapa de bits de plano de fundo.
     */
    public void setBackgroundLayer(Bitmap layer) {
        if (layer == null)
            return;

        backgroundBitmap = layer;
        backgroundSrcRect = new Rect(0, 0, layer.getWidth(), layer.getHeight());
    }

    /**
     * Método para atribuir o {@link android.graphics.Bitmap} utilizado como plano
     * de fundo da View de KnobView através de recursos do projeto.
     *
     * @param drawableResId
     * 	O id do recurso de plano de fundo.
     */
    public void setBackgroundLayer(int drawableResId) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inScaled = false;
        bitmapOptions.inDither = true;

        Resources resources = getContext().getResources();
        Bitmap maskBitmap = BitmapFactory.decodeResource(resources, drawableResId, bitmapOptions);
        setBackgroundLayer(maskBitmap);
    }

    /**
     * Método para calcular o ângulo em que a posição em x e y se encontra dentro do componente.
     *
     * @param x
     * 	A posição em x.
     * @param y
     * 	A posição em y.
     * @return O ângulo da posição dada. Varia de 0 a 360.
     */
    private double angleAt(double x, double y) {
        // The angle is counterclockwise from the positive x axis, with y flipped so that up is
        // positive. With a 100x100 content area, a touch at (100,50) gives 0 and a touch at (50,0)
        // gives 90.
        double dx = x - getPaddingLeft() - this.contentWidth / 2;
        double dy = this.contentHeight - (y - getPaddingTop()) - this.contentHeight / 2;
        double angle = 0;

        switch (quadrant(dx, dy)) {
            case 1: {
                angle = Math.asin(dy / Math.hypot(dx, dy)) * 180 / Math.PI;
                break;
            }
            case 2: {
                angle = 180 - Math.asin(dy / Math.hypot(dx, dy)) * 180 / Math.PI;
                break;
            }
            case 3: {
                angle = 180 + (Math.asin(dy / Math.hypot(dx, dy)) * -1) * 180 / Math.PI;
                break;
            }
            case 4: {
                angle = 360 + Math.asin(dy / Math.hypot(dx, dy)) * 180 / Math.PI;
                break;
            }
        }

        return angle;
    }

    /**
     * Points on an axis count as nonnegative, so they fall in quadrant 1 or 4 when x is 0 or more.
     */
    private static int quadrant(double x, double y) {
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any requested scale type is ignored, because rotation through imageMatrix only works in
        // MATRIX mode.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // This recomputes the content size on every size change and replaces any value set by the
        // global layout listener.
        contentWidth = width - getPaddingLeft() - getPaddingRight();
        contentHeight = height - getPaddingTop() - getPaddingBottom();

        // updated contentWidth, contentHeight
        updateMatrix();
        // redraw clear layer
        drawClearArc();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // imageBounds stays null until drawClearArc succeeds once, so both layers are skipped
        // before then. Both are drawn under the drawable, because super.onDraw runs last.
        if (backgroundBitmap != null && imageBounds != null)
            canvas.drawBitmap(backgroundBitmap, backgroundSrcRect, imageBounds, bitmapPaint);

        if (frameBitmap != null && imageBounds != null)
            canvas.drawBitmap(frameBitmap, frameSrcRect, imageBounds, bitmapPaint);

        super.onDraw(canvas);
    }

    /**
     * This fits the drawable inside the content area, keeps its aspect ratio, centres it and
     * reapplies the current rotation. For content of 200x100 and a 50x50 drawable: scale is
     * min(4,2)=2, dx is 50 and dy is 0.
     */
    private void updateMatrix() {
        if (contentWidth == 0 || contentHeight == 0)
            return;

        Drawable d = getDrawable();
        if (d == null)
            return;

        int dwidth = d.getIntrinsicWidth();
        int dheight = d.getIntrinsicHeight();

        if (dwidth <= 0 || dheight <= 0)
            return;

        float scale = Math.min((float) contentWidth / dwidth, (float) contentHeight / dheight);
        AppLogger.info("MXMKnobView", "scale: " + scale);
        // Adding 0.5 and casting to int rounds the offset to the nearest whole pixel.
        float dx = (int) ((contentWidth - dwidth * scale) * 0.5f + 0.5f);
        float dy = (int) ((contentHeight - dheight * scale) * 0.5f + 0.5f);

        fitScale = scale;
        // drawClearArc sizes the mask bitmap from these two scales.
        drawScale = scale;

        imageMatrix.reset();
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(dx, dy);

        // rotation
        imageMatrix.postRotate(drawnDegrees, (float) contentWidth / 2, (float) contentHeight / 2);
        setImageMatrix(imageMatrix);
    }

    /**
     * This clamps the angle to the range from minDegrees to maxDegrees. A move that would
     * overshoot lands exactly on the edge. For example, at 350 with a max of 360, a move of +20
     * ends at 360. If the knob is already on that edge, the method returns without notifying.
     */
    public void rotateBy(double deg) {
        if (imageMatrix == null)
            return;

        // maximum custom bounds
        double target = currentDegrees + deg;
        if (target > maxDegrees && deg > 0) {
            if (currentDegrees == maxDegrees) {
                return;
            }
            // go to the edge
            target = maxDegrees;
            deg = target - currentDegrees;
        } else if (target < minDegrees && deg < 0) {
            if (currentDegrees == minDegrees) {
                return;
            }

            target = minDegrees;
            deg = target - currentDegrees;
        }
        // notify that top position has changed

        setDegrees((float) target);
        // The listener only hears about it when the integer progress differs from the last value
        // reported.
        notifyProgress(getProgress());
    }

    public void setDegrees(double deg) {
        // A value out of range is ignored and no state changes.
        if (deg > maxDegrees || deg < minDegrees) {
            return;
        }

        currentDegrees = deg;

        // The matrix builds up its rotations, so it is rotated by the difference from
        // drawnDegrees. Only the drawing uses the snapped value; currentDegrees keeps the exact
        // angle.
        double degrees = snapToStep(deg) + rotationEdge.degrees;
        imageMatrix.postRotate((float) degrees - drawnDegrees, (float) contentWidth / 2, (float) contentHeight / 2);
        setImageMatrix(imageMatrix);
        drawnDegrees = (float) degrees;
        // redraw clear layer
        drawClearArc();
    }

    public void setNRotationaSteps(int nSteps) {

        // This rejects counts below 1 and counts larger than the range in degrees. The default
        // count of -1 is rejected too, so stepSize stays -1. For a range of 0 to 360 with 8 steps,
        // stepSize is 45.
        if (nSteps <= 0 || (nSteps > maxDegrees - minDegrees)){
            return;
        }

        stepCount = nSteps;
        stepSize = (float) (maxDegrees - minDegrees) / stepCount;
    }

    public void setRotationByStepsEnable(boolean enabled) {
        stepRotation = enabled;
    }

    /**
     * This rounds down to the start of the current step. With min 0 and stepSize 45, an angle of
     * 100 becomes 90. The angle is returned unchanged when stepping is off or no count is set.
     */
    private double snapToStep(double nextDegrees) {
        if (!stepRotation || stepCount < 0 || stepSize <= 0) {
            return nextDegrees;
        }

        double step = Math.floor((float) (nextDegrees - minDegrees) / stepSize);
        return minDegrees + stepSize * step;
    }


    /**
     * The arguments come in the order maximum, then minimum. Negative or inverted bounds are
     * ignored.
     */
    public void setRotationBoundsInDegrees(Edge edge, int maxDegrees, int minDegrees) {
        if (maxDegrees < 0 || minDegrees < 0 || maxDegrees < minDegrees)
            return;

        rotationEdge = edge;
        this.maxDegrees = maxDegrees;
        this.minDegrees = minDegrees;
        if (imageMatrix != null) {
            updateMatrix();
        }
        // The step size is recomputed for the new range, using the existing count.
        setNRotationaSteps(stepCount);
    }

    public void setProgressByStepEnable(boolean enabled) {
        this.progressByStep = enabled;
    }


    public void setProgressStepNumber(int progressStepNumber) {
        if (progressStepNumber < 0)
            return;

        this.progressStepNumber = progressStepNumber;
    }

    public void setMax(int maxProgress) {
        if (maxProgress <= 0)
            return;

        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        if (progress < 0 || progress > this.maxProgress)
            return;

        double maxDeg = this.maxDegrees - this.minDegrees;
        double factor = (double) progress / this.maxProgress;

        // This is a linear mapping. With a range of 0 to 360 and a max of 100, progress 25 gives
        // 90. In inverse mode it gives 360 - 90 = 270.
        double degree = minDegrees + maxDeg * factor;
        if (inverseProgress) {
            degree = maxDegrees - maxDeg * factor;
        }

        setDegrees(degree);
    }

    public void setInverseProgress(boolean inverse){

        inverseProgress = inverse;
    }

    public int getProgress() {
        // The result is truncated toward zero. For example, 89.9 degrees out of 360 with a max of
        // 100 gives 24.97, which becomes 24.
        int progress = (int) (((currentDegrees - minDegrees) / (maxDegrees - minDegrees)) * maxProgress);
        if (inverseProgress) {
            return maxProgress - progress;
        } else {
            return progress;
        }
    }

    /**
     * Método utilizado para desenhar a máscara no View do KnobView, a máscara corresponde a
     * um {@link android.graphics.Bitmap} e será dessenha sobre a imagem do disco do KnobView.
     */
    private void drawClearArc() {
        // This copies the clear layer, scaled to the drawable's size on screen, into frameBitmap.
        // It then uses CLEAR to erase a pie slice for the part of the range the knob has not
        // reached.
        if (contentWidth == 0 || contentHeight == 0 || clearLayerBitmap == null)
            return;

        Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        int dwidth = (int) (d.getIntrinsicWidth() * fitScale);
        int dheight = (int) (d.getIntrinsicHeight() * drawScale);

        if (dwidth <= 0 || dheight <= 0) {
            return;
        }

        // frameBitmap belongs to this view and is recycled before it is replaced, so it must not
        // be held anywhere else.
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        // Catching Error as well covers an OutOfMemoryError during allocation. In that case the
        // method stops before drawing the arc.
        try {
            frameBitmap = Bitmap.createBitmap(dwidth, dheight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            AppLogger.errorWithThrowable("MXMKnobView", e.getMessage(), e);
            return;
        } catch (Error e) {
            AppLogger.errorWithThrowable("MXMKnobView", e.getMessage(), e);
            return;
        }

        float  x = (getWidth() - dwidth) / 2;
        float y = (getHeight() - dheight) / 2;
        // The mask is centred in the whole view, not in the padded content area.
        imageBounds = new RectF(x, y, x + dwidth, y + dheight);
        frameSrcRect = new Rect(0, 0, dwidth, dheight);

        Rect bSrcRect = new Rect(0, 0, clearLayerBitmap.getWidth(), clearLayerBitmap.getHeight());
        RectF bDestRect = new RectF(0, 0, dwidth, dheight);

        AppLogger.info("MXMKnobView", "bitmapClearLayer.getWidth(): " + clearLayerBitmap.getWidth());
        AppLogger.info("MXMKnobView", "bitmapClearLayer.getHeight(): " + clearLayerBitmap.getHeight());
        AppLogger.info("MXMKnobView", "bitmapClearCanvas.getWidth(): " + frameBitmap.getWidth());
        AppLogger.info("MXMKnobView", "bitmapClearCanvas.getHeight(): " + clearLayerBitmap.getHeight());

        Canvas maskCanvas = new Canvas(frameBitmap);
        maskCanvas.drawBitmap(clearLayerBitmap, bSrcRect, bDestRect, bitmapPaint);

        // draw arc from clockwise or counter-clockwise according what origin is
        float start = 0;
        float sweep = 0;

        double snappedDegrees = snapToStep(currentDegrees);

        // The Canvas arc angle is 0 at three o'clock and runs clockwise. With the LEFT edge and a
        // max of 360, the arc starts at 180 and its sweep equals the snapped angle.
        if (inverseProgress) {
            start = (float)  (rotationEdge.degrees - (450.0 - maxDegrees));
            sweep = (float) (360.0 + snappedDegrees - maxDegrees);
        } else {
            if (stepRotation) {
                // Within 1 degree of the max, nothing is erased. Setting both start and sweep to
                // -1 marks the arc to be skipped.
                if (snappedDegrees > maxDegrees - 1 && snappedDegrees < maxDegrees + 1) {
                    start = -1;
                    sweep = -1;
                } else {
                    // The arc starts half a step past the snapped angle. The two half steps
                    // cancel, so the sweep is still max minus snapped. For example, with the TOP
                    // edge, stepSize 45 and a snapped angle of 90, the start is 22.5.
                    start = (float) ((rotationEdge.degrees - 90) + (snappedDegrees + stepSize/2));
                    sweep = (float) ((maxDegrees + stepSize/2) - (snappedDegrees + stepSize/2));
                }
            } else {
                start = (float) ((rotationEdge.degrees - 90) + snappedDegrees);
                sweep = (float) (maxDegrees - snappedDegrees);
            }
        }

        if (start != -1 && sweep != -1) {
            maskCanvas.drawArc(bDestRect, start, sweep, true, clearPaint);
        }
    }

    /**
     * Método para habilitar a vibração quando o usuário tentar acessar o final da barra
     * de progresso.
     *
     * @param enabled
     * 	O valor indicando se a vibração será habilitada ou não.
     */
    public void setVibrationEnable(boolean enabled) {
        if (enabled && vibrator == null) {
            // The vibrator is looked up once and kept even after vibration is turned off.
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrationEnabled = enabled;
    }

    private void notifyProgress(int progress) {
        if (progress == lastProgress) {
            return;
        }
        // The 50 ms buzz happens only when progress first reaches 0 or the max, because repeated
        // values return early.
        if (vibrationEnabled && (progress == 0 || progress == maxProgress)) {
            if (vibrator != null)
                vibrator.vibrate(50);
        }
        if (knobListener != null)
            knobListener.onProgressChanged(this, progress);

        lastProgress = progress;
    }

    public void setKnobListener(KnobListener knobListener) {
        this.knobListener = knobListener;
    }

    /**
     * Classe para controlar o evento de Touch do KnobView para quando o usuário solta ou
     * pressiona o view do KnobView. Nessas operações será disparando o KnobListend associado.
     */
    class KnobTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The action is not masked, so down and up events for a second pointer match none of
            // these cases.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchAngle = angleAt(event.getX(), event.getY());
                    if (knobListener != null) {
                        knobListener.onStartTrackingTouch(KnobView.this);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (knobListener != null) {
                        knobListener.onStopTrackingTouch(KnobView.this);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    double touchAngle = angleAt(event.getX(), event.getY());
                    // The difference is positive when the touch angle decreases, so clockwise
                    // drags raise the degrees. A jump of 180 or more, such as from 359 to 1 across
                    // the 0 line, is dropped. lastTouchAngle is still updated, so the next move
                    // continues from there.
                    double deg = lastTouchAngle - touchAngle;
                    if (deg < 180 && deg > -180) {
                        rotateBy(deg);
                    }
                    lastTouchAngle = touchAngle;
                    break;
                }
            }

            // Every event is consumed, so the rest of the gesture keeps arriving after
            // ACTION_DOWN.
            return true;
        }
    }
}
