package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;

import java.lang.ref.WeakReference;

/**
 * {@link android.graphics.drawable.Drawable} that implements a Round Corner Drawable
 */
public class RoundedButtonDrawable extends StateListDrawable {

	/**
	 * Colors start as gray and dark gray; a stroke width above zero draws an outline, zero or less
	 * draws a filled shape.
	 */
	private int pressedColor = Color.DKGRAY;
	private int normalColor = Color.GRAY;
	private int pressedStrokeWidth;
	private float normalStrokeWidth;
	/**
	 * -1 means derive the radius from the height; any value above -1, including 0 for square
	 * corners, is used as given.
	 */
	private float cornerRadius = -1.0f; 
	private ShapeDrawable normalShapeDrawable;
	private ShapeDrawable pressedShapeDrawable;

	/**
	 * The Class Builder.
	 */
	public static class Builder {

		/**
		 * drawable stays null when the Builder got a null context, so every setter does nothing
		 * and build returns null.
		 */
		private RoundedButtonDrawable drawable;
		private WeakReference<Context> contextRef;

		/**
		 * Instantiates a new builder.
		 *
		 * @param context The context
		 */
		public Builder(Context context) {
			if (context == null)
				return;
			this.contextRef = new WeakReference<>(context);
			this.drawable = new RoundedButtonDrawable();
		}

		/**
		 * Sets the normal color res.
		 *
		 * @param colorResourceId the color resource id
		 * @return the builder
		 */
		public Builder setNormalColorRes(int colorResourceId) {
			try {
				if (contextRef == null || contextRef.get() == null || drawable == null)
					return this;
				// A plain color clears any earlier stroke width, so the last color setter called
				// for a state decides fill or outline. The width is cleared before the lookup, so
				// an unknown id leaves a fill in the old color.
				this.drawable.normalStrokeWidth = -1f;
				this.drawable.normalColor = contextRef.get().getResources().getColor(colorResourceId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Sets the normal color.
		 *
		 * @param normalColor the normal color
		 * @return the builder
		 */
		public Builder setNormalColor(int normalColor) {
			try {
				if (drawable == null)
					return this;
				this.drawable.normalStrokeWidth = -1f;
				this.drawable.normalColor = normalColor;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Sets the normal stroke color res.
		 *
		 * @param colorResourceId the color resource id
		 * @return the builder
		 */
		public Builder setNormalStrokeColorRes(int colorResourceId) {
			try {
				if (contextRef == null || contextRef.get() == null || drawable == null)
					return this;
				// Width comes from the shared stroke dimension; if either lookup fails, the color
				// is left unchanged.
				this.drawable.normalStrokeWidth = contextRef.get().getResources().getDimensionPixelSize(R.dimen.round_button_default_stroke_width);
				this.drawable.normalColor = contextRef.get().getResources().getColor(colorResourceId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Sets the normal stroke color.
		 *
		 * @param normalColor the normal color
		 * @return the builder
		 */
		public Builder setNormalStrokeColor(int normalColor) {
			try {
				if (contextRef == null || contextRef.get() == null || drawable == null)
					return this;
				this.drawable.normalStrokeWidth = contextRef.get().getResources().getDimensionPixelSize(R.dimen.round_button_default_stroke_width);
				this.drawable.normalColor = normalColor;
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Sets the pressed color res.
		 *
		 * @param colorResourceId the color resource id
		 * @return the builder
		 */
		public Builder setPressedColorRes(int colorResourceId) {
			try {
				if (contextRef == null || contextRef.get() == null || drawable == null)
					return this;
				this.drawable.pressedStrokeWidth = -1;
				this.drawable.pressedColor = contextRef.get().getResources().getColor(colorResourceId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Sets the pressed color.
		 *
		 * @param pressedColor the pressed color
		 * @return the builder
		 */
		public Builder setPressedColor(int pressedColor) {
			try {
				// Plain color and radius setters need only the drawable, not a live context.
				if (drawable == null)
					return this;
				this.drawable.pressedStrokeWidth = -1;
				this.drawable.pressedColor = pressedColor;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Sets the pressed stroke color res.
		 *
		 * @param colorResourceId the color resource id
		 * @return the builder
		 */
		public Builder setPressedStrokeColorRes(int colorResourceId) {
			try {
				if (contextRef == null || contextRef.get() == null || drawable == null)
					return this;
				this.drawable.pressedStrokeWidth = contextRef.get().getResources().getDimensionPixelSize(R.dimen.round_button_default_stroke_width);
				this.drawable.pressedColor = contextRef.get().getResources().getColor(colorResourceId);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Sets the corner radius.
		 *
		 * @param cornerRadius the corner radius
		 * @return the builder
		 */
		public Builder setCornerRadius(float cornerRadius) {
			try {
				if (drawable == null)
					return this;
				this.drawable.cornerRadius = cornerRadius;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return this;
		}

		/**
		 * Builds the.
		 *
		 * @return the drawable
		 */
		public Drawable build() {
			// Null when the Builder was created with a null context.
			return this.drawable;
		}
	}

	/**
	 * Instantiates a new rounded button drawable.
	 */
	private RoundedButtonDrawable() {}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.StateListDrawable#onBoundsChange(android.graphics.Rect)
	 */
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		try {
			// A 48 px tall button with no radius set gets 24 px corners, giving fully round ends.
			float r = (this.cornerRadius > -1.0f) ? this.cornerRadius : bounds.height() / 2.0f;
			// Eight values are the x and y radius for each of the four corners.
			float[] radii = new float[8];
			for(int i = 0; i < radii.length; i++) {
				radii[i] = r;
			} 

			// States are added once; later bounds changes only replace the shapes.
			if (normalShapeDrawable != null && pressedShapeDrawable != null) {
				normalShapeDrawable.setShape(new RoundRectShape(radii, null, null));
				pressedShapeDrawable.setShape(new RoundRectShape(radii, null, null));
				this.invalidateSelf();
				return;
			}

			RoundRectShape rr = new RoundRectShape(radii, null, null);
			ShapeDrawable normal = new ShapeDrawable(rr);
			normal.getPaint().setColor(this.normalColor);
			if (normalStrokeWidth > 0f) {
				normal.getPaint().setStyle(Paint.Style.STROKE);
				normal.getPaint().setStrokeWidth(normalStrokeWidth);
			}

			// Each state gets its own shape and paint so their colors and styles stay independent.
			RoundRectShape rectShape = new RoundRectShape(radii, null, null);
			ShapeDrawable pressed = new ShapeDrawable(rectShape);
			pressed.getPaint().setColor(this.pressedColor);
			if (pressedStrokeWidth > 0) {
				pressed.getPaint().setStyle(Paint.Style.STROKE);
				pressed.getPaint().setStrokeWidth(pressedStrokeWidth);
			}
			this.normalShapeDrawable = normal;
			this.pressedShapeDrawable = pressed;

			// Both states are inset by the larger stroke width so the outline, drawn centered on
			// the edge, is not clipped and the button keeps its size when pressed.
			if (normalStrokeWidth > 0f || pressedStrokeWidth > 0) {
				int inset = (int) Math.max(this.normalStrokeWidth, this.pressedStrokeWidth);
				// StateListDrawable picks the first matching state, so the pressed entry must come
				// before WILD_CARD.
				this.addState(new int[] {android.R.attr.state_pressed}, new InsetDrawable(pressed, inset));
				this.addState(StateSet.WILD_CARD, new InsetDrawable(normal, inset));
			} else {
				this.addState(new int[] {android.R.attr.state_pressed}, pressed);
				this.addState(StateSet.WILD_CARD, normal);
			}

			this.invalidateSelf();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
