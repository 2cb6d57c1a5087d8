/*
 * Draws a smooth curve through equalizer band levels: one point per band, spread evenly across the
 * padded width, with height proportional to the level within the band range. Once the size is
 * known, setEqualizer or setPreviewValues turns levels into points. buildCurvePaths gets two
 * control points per inner point from computeControlPoints. It stores cubic segments between inner
 * points plus quadratic end segments, and onDraw strokes them. onSizeChanged recomputes the
 * drawable area and rebuilds from the stored equalizer. With showPoints set, the control points
 * and band points are also drawn.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Custom view that plots the frequency curve of an equalizer.
 * <p/>
 * Computation of control points around P1, with neighbours P0 and P2:
 * <p/>
 * d1 = sqrt((P1.x-P0.x)² + (P1.y-P0.y)²)
 * d2 = sqrt((P2.x-P1.x)² + (P2.y-P1.y)²)
 * <p/>
 * fa = N * d1 / (d1 + d2)
 * fb = N * d2 / (d1 + d2)
 * <p/>
 * P1'.x = P1.x + (P0.x - P2.x) * fa
 * P1'.y = P1.y + (P0.y - P2.y) * fa
 * <p/>
 * P2'.x = P1.x - (P0.x - P2.x) * fb
 * P2'.y = P1.y - (P0.y - P2.y) * fb
 */
@SuppressLint("NewApi")
public class EqualizerVisualizer extends View {

    /**
     * guidePaint, pointPaint and dotPaint serve only the showPoints overlay.
     */
    private Paint guidePaint, curvePaint, pointPaint, shadowPaint, dotPaint;
    private AudioEffectManager.EqualizerControl equalizer;
    private ArrayList<Path> curvePaths;
    /**
     * Holds two entries per inner band point: index 2k lies before point k+1 and index 2k+1 lies
     * after it.
     */
    private ArrayList<PointF> controlPoints;
    private ArrayList<PointF> bandPoints;
    /**
     * Drawable area in pixels, set in onSizeChanged. It stays zero until the first size, which
     * makes both setters return early.
     */
    private int viewWidth, viewHeight;
    private float strokeWidth = 1.5f; // dp
    /**
     * Inset kept above and below the curve. It is subtracted twice from the height, added to every
     * y, and also bounds the control points.
     */
    private float padding = 6.f; // dp
    /**
     * The N of the class formula; larger values push the control points further out and round the
     * curve more.
     */
    private float tension = 0.4f;

    boolean showPoints = false;

    /**
     * Fractions of the height used by setPreviewValues, from 0 at the bottom to 1 at the top.
     */
    float[] previewLevels = new float[]{
            0.25f, 0.75f, 0.25f, 0.75f, 0.25f
    };

    public EqualizerVisualizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Constructor for Custom Equalizer View
     */
    public EqualizerVisualizer(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Constructor for Custom Equalizer View
     */
    public EqualizerVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Initialize all the customization of paint that are useful to plot the frequency band
     */
    private void initPaints() {

        curvePaint = new Paint() {
            {
                setStyle(Style.STROKE);
                setStrokeCap(Cap.ROUND);
                setStrokeJoin(Join.ROUND);
                setColor(getContext().getResources().getColor(R.color.orange_mxm));
                setStrokeWidth(ViewUtils.dpToPx(strokeWidth, getContext()));
                setAntiAlias(true);
                setDither(true);
            }
        };

        guidePaint = new Paint() {
            {
                setStyle(Style.STROKE);
                setStrokeCap(Cap.ROUND);
                setStrokeJoin(Join.ROUND);
                setColor(Color.WHITE);
                setStrokeWidth(3f);
                setAntiAlias(true);
            }
        };

        pointPaint = new Paint() {
            {
                setStyle(Style.STROKE);
                setStrokeCap(Cap.ROUND);
                setStrokeJoin(Join.ROUND);
                setColor(Color.RED);
                setStrokeWidth(10f);
                setAntiAlias(true);
            }
        };

        dotPaint = new Paint() {
            {
                setStyle(Style.STROKE);
                setStrokeCap(Cap.ROUND);
                setStrokeJoin(Join.ROUND);
                setColor(Color.GREEN);
                setStrokeWidth(10f);
                setAntiAlias(true);
            }
        };
    }

    /**
     * Computes the two control points around p1 for the given tension,
     * keeping their y inside the vertical padding.
     *
     * @return the control point before p1 and the control point after p1
     */
    public ArrayList<PointF> computeControlPoints(float p0_x, float p0_y, float p1_x, float p1_y, float p2_x, float p2_y, double tension) {

        ArrayList<PointF> cPoints = new ArrayList<>();

        // d1 and d2 are the distances to the previous and next points. Weighting by them keeps the
        // control arm shorter on the shorter side.
        double d1 = Math.sqrt(Math.pow((p1_x - p0_x), 2) + Math.pow((p1_y - p0_y), 2));
        double d2 = Math.sqrt(Math.pow((p2_x - p1_x), 2) + Math.pow((p2_y - p1_y), 2));

        double fa = tension * d1 / (d1 + d2);
        // Equals tension * d2 / (d1 + d2), since fa and fb add up to tension.
        double fb = tension - fa;

        PointF firstControlPoint = new PointF();
        // The control points lie along the chord from p2 to p0 and are cut to whole pixels.
        // Example: p0 (0,100), p1 (50,50), p2 (100,100) and tension 0.4 give d1 = d2 ≈ 70.7 and fa
        // = fb = 0.2. The first point is then (30,50) and the second is (70,50).
        firstControlPoint.x = (int) (p1_x + (p0_x - p2_x) * fa);
        firstControlPoint.y = (int) (p1_y + (p0_y - p2_y) * fa);

        // Clamps y into the inner band; since segments stay within the hull of their points, the
        // curve stays inside the vertical padding.
        firstControlPoint.y = Math.max(padding + 0 + getPaddingTop(), firstControlPoint.y);
        firstControlPoint.y = Math.min((getHeight() - padding - getPaddingBottom()), firstControlPoint.y);

        cPoints.add(firstControlPoint);

        PointF secondControlPoint = new PointF();
        secondControlPoint.x = (int) (p1_x - (p0_x - p2_x) * fb);
        secondControlPoint.y = (int) (p1_y - (p0_y - p2_y) * fb);

        secondControlPoint.y = Math.max(padding + 0 + getPaddingTop(), secondControlPoint.y);
        secondControlPoint.y = Math.min((getHeight() - padding - getPaddingBottom()), secondControlPoint.y);

        cPoints.add(secondControlPoint);

        return cPoints;
    }

    /**
     * Builds the curve paths through the given band points.
     */
    public void buildCurvePaths(ArrayList<PointF> points) {

        if (curvePaths == null) curvePaths = new ArrayList<>();
        else curvePaths.clear();

        bandPoints = points;

        // Needs at least three points. n points yield 2(n - 2) control points, and the end
        // segments below read the first and last of them.
        controlPoints = new ArrayList<>();

        for (int i = 0; i < points.size() - 2; i++) {

            PointF p0 = points.get(i);

            PointF p1 = points.get(i + 1);

            PointF p2 = points.get(i + 2);

            ArrayList<PointF> cPoints = computeControlPoints(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, tension);

            controlPoints.addAll(cPoints);
        }

        // Inner segment i runs from point i to point i+1. It uses control point 2i - 1, after
        // point i, and control point 2i, before point i+1. With five points this draws segments 1
        // and 2 using control points 1 and 2, then 3 and 4.
        for (int i = 1; i < points.size() - 2; i++) {

            Path path = new Path();

            path.moveTo(points.get(i).x, points.get(i).y);

            PointF curveFirstPoint = controlPoints.get(i * 2 - 1);

            PointF curveSecondPoint = controlPoints.get(i * 2);

            path.cubicTo(curveFirstPoint.x, curveFirstPoint.y, curveSecondPoint.x, curveSecondPoint.y, points.get(i + 1).x, points.get(i + 1).y);

            curvePaths.add(path);
        }

        // The first and last segments have only one inner neighbour, so they are quadratic: p0 to
        // p1 uses control point 0, and the last segment uses the final control point.
        Path firstPath = new Path();

        PointF startCurvePoint1 = points.get(0);

        PointF endCurvePoint1 = points.get(1);

        firstPath.moveTo(startCurvePoint1.x, startCurvePoint1.y);

        PointF controlPointFirst1 = controlPoints.get(0);
        firstPath.quadTo(controlPointFirst1.x, controlPointFirst1.y, endCurvePoint1.x, endCurvePoint1.y);

        curvePaths.add(firstPath);

        Path lastPath = new Path();

        PointF startCurvePoint_3 = points.get(points.size() - 1);

        PointF endCurvePoint_3 = points.get(points.size() - 2);

        // Drawn from the second-to-last point to the last, so its control point, the one after
        // point n-2, sits near the start.
        lastPath.moveTo(endCurvePoint_3.x, endCurvePoint_3.y);

        PointF controlPointLast = controlPoints.get(controlPoints.size() - 1);

        lastPath.quadTo(controlPointLast.x, controlPointLast.y, startCurvePoint_3.x, startCurvePoint_3.y);

        curvePaths.add(lastPath);

    }

    /**
     * Input bands controlled by Equalizer API
     *
     * @throws RuntimeException
     */
    public void setEqualizer(AudioEffectManager.EqualizerControl equalizer) throws RuntimeException {
        if (equalizer == null)
            return;

        try {
            // The field keeps the first non-null equalizer, which onSizeChanged reuses; the points
            // below are read from the argument.
            if (this.equalizer == null) {

                this.equalizer = equalizer;
            }

            // Before the view has a size the equalizer is only stored; onSizeChanged calls back
            // with it.
            if (viewWidth == 0 || viewHeight == 0) {
                return;
            }

            short[] bandLevelRange = equalizer.getBandLevelRange();

            // bandLevelRange holds the minimum level at index 0 and the maximum at index 1.
            double bandLevelTotal = bandLevelRange[1] - bandLevelRange[0];

            ArrayList<PointF> points = new ArrayList<>();
            PointF point;

            short i;
            for (i = 0; i < equalizer.getNumberOfBands(); i++) {

                point = new PointF();
                // Example: a range of -1500 to 1500 and a level of 0 give percent 0.5. With
                // viewHeight 200, y is the top padding plus 6 + 100.
                float percent = (float) ((equalizer.getBandLevel(i) - bandLevelRange[0]) / bandLevelTotal);

                point.y = getPaddingTop() + padding + (int) (viewHeight - (viewHeight * percent));
                // Integer division: viewWidth 1000 with five bands gives x steps of 250. A single
                // band divides by zero, and fewer than three bands fail in buildCurvePaths; the
                // catch below logs both.
                point.x = getPaddingLeft() + ((viewWidth / (equalizer.getNumberOfBands() - 1)) * i);

                points.add(point);

            }

            buildCurvePaths(points);

            invalidate();
        } catch (Exception e) {
            AppLogger.errorWithThrowable("EqualizerVisualizer", "updateValues Exception", e);
        }
    }

    public void setPreviewValues() {
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }

        ArrayList<PointF> points = new ArrayList<>();
        PointF point;

        for (short i = 0; i < previewLevels.length; i++) {

            point = new PointF();
            float percent = previewLevels[i];

            point.y = getPaddingTop() + padding + (int) (viewHeight - (viewHeight * percent));
            point.x = getPaddingLeft() + ((viewWidth / (previewLevels.length - 1)) * i);

            points.add(point);
            AppLogger.info("EqualizerVisualizer", "point.x: " + String.valueOf(point.x));
            AppLogger.info("EqualizerVisualizer", "point.y: " + String.valueOf(point.y));
        }

        // Unlike setEqualizer, this does not call invalidate, so the preview shows at the next
        // draw.
        buildCurvePaths(points);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w - getPaddingLeft() - getPaddingRight();
        // The height also loses the padding twice, matching the inset added to every y in the
        // setters.
        viewHeight = h - (int) (padding * 2) - getPaddingTop() - getPaddingBottom();
        // Rebuilds with the stored equalizer; with none set, this returns at once.
        setEqualizer(equalizer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (curvePaths != null) {

            AppLogger.info("EqualizerVisualizer", "paths.size(): " + curvePaths.size());

            for (Path path : curvePaths) {

                canvas.drawPath(path, curvePaint);

                if (shadowPaint != null) {

                    canvas.drawPath(path, shadowPaint);
                }
            }

        }

        if (showPoints) {

            if (controlPoints != null) {
                for (int i = 0; i < controlPoints.size(); i++) {
                    canvas.drawPoint(controlPoints.get(i).x, controlPoints.get(i).y, dotPaint);

                    if (i > 0) {

                        // Odd indices close a pair, so each guide line joins the two control
                        // points around one band point.
                        if (i % 2 == 1) {

                            canvas.drawLine(controlPoints.get(i - 1).x, controlPoints.get(i - 1).y, controlPoints.get(i).x, controlPoints.get(i).y, guidePaint);
                        }
                    }
                }
            }

            if (bandPoints != null) {
                for (PointF point : bandPoints) {

                    canvas.drawPoint(point.x, point.y, pointPaint);

                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A raw intrinsic height has no mode bits, so it is read as an UNSPECIFIED spec of that
        // size.
        heightMeasureSpec = getBackground() != null ? getBackground().getIntrinsicHeight() : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
