package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout which records the left, top and right system window insets and consumes them,
 * so that only the bottom inset is applied.
 */
public final class InsetsFrameLayout extends FrameLayout {
	
	public InsetsFrameLayout(Context context) {
		super(context);
	}

	public InsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int[] insets = new int[4];

	@Override
	protected final boolean fitSystemWindows(Rect insets) {
		// Below API 19 all insets pass through unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.insets[0] = insets.left;
			this.insets[1] = insets.top;
			this.insets[2] = insets.right;
			
			// The Rect is modified in place, so super sees only the bottom inset. insets[3] is
			// never written and stays 0.
			insets.left = 0;
			insets.top = 0;
			insets.right = 0;
		}
		return super.fitSystemWindows(insets);
	}
	
}
