/*
 * Samples a quadratic Bézier curve from start, bent toward control, to end, giving whole-number
 * coordinates at a given step.
 */
package app.ui;

import android.graphics.Point;

public class QuadraticBezier {
	private Point start;
	private Point control;
	private Point end;
	
	public QuadraticBezier(Point start, Point control, Point end) {
		this.start = start;
		this.control = control;
		this.end = end;
	}

	/**
	 * Computes (1-t)^2*start + 2(1-t)t*control + t^2*end and rounds it; t=0.5 with 0, 10, 0 gives
	 * 5.
	 */
	private long interpolate(float step, float start, float control, float end) {
		return Math.round(Math.pow((1.f - step), 2.) * start + (1.f - step) * 2.f * step * control + Math.pow(step, 2.) * end);
	}
	
	public float[] pointAt(float step) {
		return new float[] {interpolate(step, start.x, control.x, end.x),
				interpolate(step, start.y, control.y, end.y)};
	}
}
