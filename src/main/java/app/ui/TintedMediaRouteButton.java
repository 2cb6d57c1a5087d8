/*
 * A media route button that can tint its remote indicator, veto opening its dialog, and report
 * when the dialog opens. The drawable reference kept in setRemoteIndicatorDrawable is tinted with
 * color in each onDraw. showDialog consults the optional filter first and notifies the optional
 * show listener only on success.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

import java.lang.reflect.Method;

public class TintedMediaRouteButton extends MediaRouteButton {
	/**
	 * Opaque white by default, which leaves the indicator unchanged under multiply.
	 */
	int color = 0xFFFFFFFF;
	Drawable indicator;
	protected DialogInterface.OnShowListener showListener;
	protected ShowDialogFilter showDialogListener;

	public TintedMediaRouteButton(Context context) {
		super(context);
	}

	public TintedMediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TintedMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnShowListener(DialogInterface.OnShowListener showListener) {
		this.showListener = showListener;
	}

	public void setOnShowDialogListener(ShowDialogFilter showListener) {
		this.showDialogListener = showListener;
	}

	/**
	 * Calls the private setCheatSheetEnabled on MediaRouteButton through reflection; any failure
	 * is printed and swallowed.
	 */
	protected void setCheatSheet(boolean enabled) {
		try {

			Class<?> buttonClass;

			buttonClass = MediaRouteButton.class;

			Method m = buttonClass.getDeclaredMethod("setCheatSheetEnabled", boolean.class);
			m.setAccessible(true);

			m.invoke(this, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean showDialog() {
		boolean showed = false;

		// The superclass dialog is attempted only if there is no filter or the filter allows it.
		if ((showDialogListener == null || showDialogListener.canShowDialog()) && super.showDialog()) {
			showed = true;
		}

		if (showListener != null) {
			if (showed) {
				// Passes null because no dialog instance is available here.
				this.showListener.onShow(null);
			}
		}

		return showed;
	}

	public static interface ShowDialogFilter {
		public boolean canShowDialog();
	}

	/**
	 * Takes effect at the next draw, since nothing here triggers a redraw.
	 */
	public void setColor(int color) {
		this.color = color;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (indicator != null) {
			indicator.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		super.onDraw(canvas);
	}

	@Override
	public void setRemoteIndicatorDrawable(Drawable d) {
		super.setRemoteIndicatorDrawable(d);
		this.indicator = d;
	}

}
