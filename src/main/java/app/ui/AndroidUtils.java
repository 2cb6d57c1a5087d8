package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Density and SDK helpers read the current device state on every call, so results are never
 * cached.
 */
public class AndroidUtils {	
	
	public enum ScreenDensity {
		XXXHDPI(640, "XXXHDPI"),
		XXHDPI(480, "XXHDPI"),
		XHDPI(320, "XHDPI"),
		HDPI(240, "HDPI"),
		MDPI(160, "MDPI"),
		LDPI(120, "LDPI");
		
		int value;
		String name;
		
		ScreenDensity(int value, String name) {
			this.value = value;
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Gets density.
	 *
	 * @param context The context
	 * @return the density
	 */
	public static ScreenDensity getDensity(Context context) {
		try {
			WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics(); 
			Display display =  mgr.getDefaultDisplay();
			display.getMetrics(metrics);
			
			// Each bucket is an inclusive upper bound tested from lowest up, so values between
			// buckets round up: 200 dpi gives HDPI, 560 gives XXXHDPI.
			if (metrics.densityDpi <= ScreenDensity.LDPI.value)
				return ScreenDensity.LDPI;
			else if (metrics.densityDpi <= ScreenDensity.MDPI.value)
				return ScreenDensity.MDPI;
			else if (metrics.densityDpi <= ScreenDensity.HDPI.value)
				return ScreenDensity.HDPI;
			else if (metrics.densityDpi <= ScreenDensity.XHDPI.value)
				return ScreenDensity.XHDPI;
			else if (metrics.densityDpi <= ScreenDensity.XXHDPI.value)
				return ScreenDensity.XXHDPI;
			else
				return ScreenDensity.XXXHDPI;
			
		} catch (Exception e) {
			// Any failure reading the display, including a null context, reports HDPI, so isHdpi
			// can return true without a real reading.
			return ScreenDensity.HDPI;
		}
	}
	
	/**
	 * Checks if is hdpi.
	 *
	 * @param context The context
	 * @return true, if is hdpi
	 */
	public static boolean isHdpi(Context context) {
		return AndroidUtils.getDensity(context).equals(ScreenDensity.HDPI);
	}

	/**
	 * Checks if is xhdpi.
	 *
	 * @param context The context
	 * @return true, if is xhdpi
	 */
	public static boolean isXhdpi(Context context) {
		return AndroidUtils.getDensity(context).equals(ScreenDensity.XHDPI);
	}
	
	/**
	 * Checks if is sdk at least.
	 *
	 * @param sdkInt The sdk int
	 * @return true, if is sdk at least
	 */
	/** Same as isSdkAtLeast. */
	public static boolean isApiAtLeast(int sdkInt) {
		return isSdkAtLeast(sdkInt);
	}

	public static boolean isSdkAtLeast(int sdkInt){
		if (Build.VERSION.SDK_INT >= sdkInt) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if is tablet.
	 *
	 * @param context The context
	 * @return true, if is tablet
	 */
	public static boolean isTablet(Context context) {
		if (context == null)
			return false;
		// Only the size bits are kept; LARGE and XLARGE both count as a tablet.
		final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
			return true;
		else
			return false;
	}
	
	/**
	 * Start activity safely.
	 *
	 * @param context The context
	 * @param intent The intent
	 */
	public static void startActivitySafely(Context context, Intent intent) {
		// A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity; the
		// flag is added to the caller's own intent.
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(intent);
	}

	/**
	 * Parses the color.
	 *
	 * @param color The color
	 * @return the int
	 */
	public static int parseColor(String color) {
		try{
			// Null, empty or unparseable input falls through to black.
			if (!TextUtils.isEmpty(color)){
				// "FF0000" and "#FF0000" parse to the same color.
				if(!color.startsWith("#"))
					color = "#" + color;
				return Color.parseColor(color);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		//Return black as default 
		return Color.BLACK;
	}
}
