/*
 * Draws text with an optional dark outline: when superShadow is on, onDraw paints the text twice,
 * first as a 4-pixel dark gray stroke and then as a normal fill in the view's own colors on top,
 * so the fill sits inside a halo.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShadowTextView extends TextView
{
	protected boolean superShadow;

	public ShadowTextView(Context context)
	{
		super(context);
	}

	public ShadowTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ShadowTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (isSuperShadow())
		{
			ColorStateList colors = getTextColors();
			int color = colors.getDefaultColor();
			// The color list is saved so the fill pass can restore it with its state colors;
			// stroke width and style must also be put back, or the second pass would draw outlined
			// text too.
			setTextColor(Color.DKGRAY);
			getPaint().setStrokeWidth(4);
			getPaint().setStyle(Paint.Style.STROKE);
			super.onDraw(canvas);

			setTextColor(colors);
			getPaint().setStrokeWidth(0);
			getPaint().setStyle(Paint.Style.FILL);
			super.onDraw(canvas);
		}
		else
		{
			super.onDraw(canvas);	
		}
	}

	public boolean isSuperShadow()
	{
		return superShadow;
	}

	/**
	 * Invalidating forces a redraw, so a change of the flag shows at once.
	 */
	public void setSuperShadow(boolean superShadow)
	{
		this.superShadow = superShadow;
		this.invalidate();
	}
}
