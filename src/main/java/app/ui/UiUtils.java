/*
 * Collects static Android helpers for views and screens, with no instance state: display metrics
 * and density buckets, API-level checks, orientation locking, system bar styling, drawable
 * builders, emphasis animations, fast-scroll tweaks made through reflection on hidden fields, text
 * spacing and title casing, and view-tree recycling. Many helpers branch on Build.VERSION.SDK_INT
 * and fall back to an older API or to reflection. Several catch exceptions and return a neutral
 * value instead of throwing. Shared state is limited to a lazily filled translucent-decor cache
 * and a navigation-bar override property read once when the class loads. lockOrientationToCurrent
 * and unlockOrientation are used as a pair. adjustFastScrollBounds and setFastScrollTouchTarget
 * read the list's fast scroller object, so fast scroll should be enabled first, as
 * enableAutoHideFastScroll does.
 */
package app.ui;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMCrowdUser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class UiUtils {

    public static final TimeZone PACIFIC_TIME_ZONE = TimeZone.getTimeZone("America/Los_Angeles");
    public static final Uri EVENT_URI = Uri.parse("http://www.google.com/events/io/2011/");

    private static StringBuilder formatBuilder = new StringBuilder(50);
    private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private static StyleSpan boldSpan = new StyleSpan(1);
    private static Boolean booleanCache = null;
    private static Integer integerCache = null;

    /**
     * Compatibility-safe way to compute screen dimensions in pixels.
     *
     * @param context the context
     *
     * @return the screen dimensions in pixels
     */
    @SuppressLint("NewApi")
    public static DisplayMetrics getRealDisplayMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // Below API 16 only widthPixels and heightPixels are filled, leaving density and the other
        // fields at DisplayMetrics defaults; this is why getSmallestScreenWidthDp reads density
        // from the resources separately.
        DisplayMetrics outMetrics = new DisplayMetrics();

        try {
            // getRealMetrics includes the area taken by system decorations such as the navigation
            // bar, unlike the getMetrics call used in getDefaultDisplayMetrics.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // For API 16 and onward
                display.getRealMetrics(outMetrics);
            }
            else {
                // Below API 16 the raw size is read through hidden methods
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");

                outMetrics.widthPixels = (Integer) mGetRawW.invoke(display);
                outMetrics.heightPixels = (Integer) mGetRawH.invoke(display);
            }
        }
        catch (Exception e) {
            // Any reflection or invocation failure falls back to getMetrics, so in that case the
            // result excludes system decor and can be smaller than the physical size.
            AppLogger.errorWithThrowable("UIUtils", e.getMessage(), e);
            wm.getDefaultDisplay().getMetrics(outMetrics);
        }
        return outMetrics;
    }

    /**
     * Return the display metrics of the default display.
     *
     * @param context
     *            the current context
     *
     * @return the DisplayMetrics Object
     */
    @SuppressWarnings("deprecation")
    public static DisplayMetrics getDefaultDisplayMetrics(Context context) {
        // Reports the size available to the app rather than the raw panel, so with an on-screen
        // navigation bar it can be smaller than getRealDisplayMetrics.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * @param context the Context
     *
     * @return the physical display width
     */
    public static int getRealScreenWidth(Context context) {
        // Goes through getRealDisplayMetrics, so the width includes system decor on API 16 and
        // later, and also below 16 unless the reflective path fails.
        return getRealDisplayMetrics(context).widthPixels;
    }

    /**
     * @param context the Context
     *
     * @return the physical display height
     */
    public static int getRealScreenHeight(Context context) {
        return getRealDisplayMetrics(context).heightPixels;
    }

    /**
     * Get Screen Height
     */
    public static int getScreenHeight(Context context) {
        // Uses getMetrics, so the height excludes system decor; compare getRealScreenHeight.
        return getDefaultDisplayMetrics(context).heightPixels;
    }

    /**
     * Get Screen Width
     */
    public static int getScreenWidth(Context context) {
        return getDefaultDisplayMetrics(context).widthPixels;
    }

    /**
     * A simple method to convert density-independent pixels into pixels.
     *
     * @return the value in pixels, or -1 if the context is null
     */
    public static float dpToPx(float dp, Context context) {

        // A null context yields the sentinel -1 rather than throwing, so a caller that rounds the
        // result gets -1 pixels.
        if (context == null) {
            return -1;
        }

        // densityDpi / 160 is the scale against the 160 dpi baseline; for example, 2 dp on a 480
        // dpi screen gives 2 * 3 = 6 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Returns true if the auto rotation is enabled.
     *
     * @param context the Context
     *
     * @return true if enabled
     */
    public static boolean isAutoRotationEnabled(Context context) {
        // A null context, a missing setting (default 1) and any lookup failure all count as
        // rotation enabled.
        if (context == null) {
            return true;
        }
        try {
            // ACCELEROMETER_ROTATION is 1 when auto-rotate is on; the default of 1 covers devices
            // where the setting is absent.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
        }
        catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns true if the activity is in landscape mode.
     *
     * @param context the activity Context
     *
     * @return true if the context is in landscape mode
     */
    public static boolean isLandscape(Context context) {
        // A null context answers false here and in isPortrait, so neither check can be used to
        // infer the other.
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns true if the activity is in portrait mode.
     *
     * @param context the activity Context
     *
     * @return true if the context is in portrait mode
     */
    public static boolean isPortrait(Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Maps the default display's densityDpi to the first bucket whose threshold is at least that
     * value. For example, 400 dpi is above XHDPI (320) and at most XXHDPI (480), so it returns
     * XXHDPI; anything above 480 becomes XXXHDPI.
     */
    public static ScreenDensity getDensityBucket(Context context) {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            // The checks run from the lowest threshold upward, so the enum's declaration order
            // does not affect the result.
            if (metrics.densityDpi <= ScreenDensity.LDPI.value) {
                return ScreenDensity.LDPI;
            }
            else if (metrics.densityDpi <= ScreenDensity.MDPI.value) {
                return ScreenDensity.MDPI;
            }
            else if (metrics.densityDpi <= ScreenDensity.HDPI.value) {
                return ScreenDensity.HDPI;
            }
            else if (metrics.densityDpi <= ScreenDensity.XHDPI.value) {
                return ScreenDensity.XHDPI;
            }
            else if (metrics.densityDpi <= ScreenDensity.XXHDPI.value) {
                return ScreenDensity.XXHDPI;
            }
            else {
                return ScreenDensity.XXXHDPI;
            }
        }
        catch (Exception e) {
            // Any failure, including a null context, falls back to HDPI.
            return ScreenDensity.HDPI;
        }
    }

    /**
     * Pins the activity to the orientation it currently shows, including the upside-down variants,
     * by combining the configuration orientation with the display rotation. It does nothing when
     * auto-rotate is off, matching unlockOrientation, which also skips in that case, so the two
     * calls stay paired.
     */
    public static void lockOrientationToCurrent(final Activity activity) {
        if (activity == null || isAutoRotationEnabled(activity) == false) {
            return;
        }
        int rotation;
        int newOrientation;
        rotation = activity.getResources().getConfiguration().orientation;
        // getOrientation returns a Surface.ROTATION_* value: the rotation of the display away from
        // its natural orientation.
        int display_rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        // The reverse constants are used only above API 8; at API 8 and below, both reverse cases
        // fall back to the plain orientation.
        int reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int reversePortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            reversePortrait = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        // For portrait, ROTATION_0 or ROTATION_270 keeps normal portrait and any other rotation
        // picks reverse portrait; for landscape, ROTATION_0 or ROTATION_90 keeps normal landscape.
        // Accepting ROTATION_0 in both branches covers devices whose natural orientation is either
        // portrait or landscape.
        if (rotation == Configuration.ORIENTATION_PORTRAIT) {
            if (display_rotation == Surface.ROTATION_0 || display_rotation == Surface.ROTATION_270) {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            else {
                newOrientation = reversePortrait;
            }
        }
        else if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((display_rotation == Surface.ROTATION_0 || display_rotation == Surface.ROTATION_90)) {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            else {
                newOrientation = reverseLandscape;
            }
        }
        else {
            // An undefined or square configuration orientation leaves the requested orientation
            // untouched.
            return;
        }
        activity.setRequestedOrientation(newOrientation);
    }

    /**
     * Unlock the screen orientation if auto rotation is enabled
     *
     * @param activity
     */
    public static void unlockOrientation(Activity activity) {
        if (activity == null || isAutoRotationEnabled(activity) == false) {
            return;
        }
        // UNSPECIFIED hands orientation back to the system, undoing lockOrientationToCurrent; like
        // the lock call, it is skipped when auto-rotate is off.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Detect if the device is a Motorola
     *
     * @return true if the device is a motorola
     */
    public static boolean isMotorola() {
        try {
            // Compares the lowercased manufacturer string with a fixed value; any exception is
            // printed and answered with false.
            return android.os.Build.MANUFACTURER.toLowerCase().equals("motorola");
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return true if the current api level is 14 or 15
     */
    public static boolean isApiLevel14Or15() {
        // True only at API 14 or 15, the two Ice Cream Sandwich levels.
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * @return true if we are below api 11
     */
    public static boolean isPreHoneycomb() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * @return true if we are above or equal api 20 (Kitkat watch)
     */
    public static boolean isKitKatWatchOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * @return true if we are below api 14
     */
    public static boolean isPreIceCreamSandwich() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * @return true if we are below given API
     */
    public static boolean isApiBelow(int version) {
        // A version of zero or below answers false instead of being compared, so an unset version
        // never counts as newer than the device.
        if (version <= 0) {
            return false;
        }
        return android.os.Build.VERSION.SDK_INT < version;
    }

    /**
     * @return true if we are below or equal the given API
     */
    public static boolean isApiAtMost(int version) {
        return android.os.Build.VERSION.SDK_INT <= version;
    }

    /**
     * @return true if we are above the given API
     */
    public static boolean isApiAbove(int version) {
        return android.os.Build.VERSION.SDK_INT > version;
    }

    /**
     * @return true if we are above or equal the given API
     */
    public static boolean isApiAtLeast(int version) {
        return android.os.Build.VERSION.SDK_INT >= version;
    }

    /**
     * @return true if we are in KitKat or above
     */
    public static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /**
     * @return true if we are below LOLLIPOP
     */
    public static boolean isPreLollipop() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @return true if we are in Lollipop or above
     */
    public static boolean isLollipopOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @return true if we are in Marshmallow or above
     */
    public static boolean isMarshmallowOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @return The smallest screen width of a device, measured in dp, irrespective of orientation
     */
    public static float getSmallestScreenWidthDp(Context context) {
        float dp;
        // From API 13 the configuration already holds the smallest width in dp; older levels
        // compute it from pixels.
        if (UiUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB_MR2)) {
            dp = context.getResources().getConfiguration().smallestScreenWidthDp;
        }
        else {
            // Density comes from the resources because getRealDisplayMetrics may fill only the
            // pixel sizes. For example, 480 x 800 px at density 1.5 gives 320 x 533 dp and returns
            // 320.
            DisplayMetrics metrics = getRealDisplayMetrics(context);
            float density = context.getResources().getDisplayMetrics().density;
            float widthDp = metrics.widthPixels / density;
            float heightDp = metrics.heightPixels / density;
            dp = Math.min(widthDp, heightDp);
        }
        return dp;
    }

    /**
     * Detect if the screen size is considered 'large'
     *
     * @param context
     *
     * @return the large or not
     *
     * @see Configuration#screenLayout
     */
    public static boolean isLargeScreen(Context context) {
        if (context == null) {
            return false;
        }
        Configuration config = context.getResources().getConfiguration();
        // The size bits are masked out of screenLayout; comparing with >= also accepts XLARGE,
        // because the size values increase with size.
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return true if the screen can be considered as a tablet with 600 width or above
     */
    public static boolean isTablet600(Context context) {
        // Judged on the smallest width, so the answer does not change with rotation; the threshold
        // is 600 dp here and 720 dp in isTablet720.
        float smallestWidth = getSmallestScreenWidthDp(context);
        return smallestWidth >= 600;
    }

    /**
     * @return true if the screen can be considered as a tablet with 720 width or above
     */
    public static boolean isTablet720(Context context) {
        float smallestWidth = getSmallestScreenWidthDp(context);
        return smallestWidth >= 720;
    }

    /**
     * @return the current api level
     */
    public static int getApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Sums getLeft up the parent chain, giving the x offset relative to the root view rather than
     * the physical screen. The recursion stops once the parent is the root view, whose own offset
     * is not added. A null view returns -1.
     */
    public static int getLeftOnScreen(View v) {
        if (v == null) {
            return -1;
        }
        if (v.getParent() == v.getRootView()) {
            return v.getLeft();
        }
        return v.getLeft() + getLeftOnScreen((View) v.getParent());
    }

    public static int getBottomOnScreen(View v) {
        if (v == null) {
            return -1;
        }
        // The bottom edge within the parent plus the parent's accumulated top offset from
        // getTopOnScreen gives the bottom relative to the root.
        return v.getBottom() + getTopOnScreen((View) v.getParent());
    }

    public static int getTopOnScreen(View v) {
        if (v == null) {
            return -1;
        }
        if (v.getParent() == v.getRootView()) {
            return v.getTop();
        }
        // Same recursion as getLeftOnScreen on the vertical axis; each step casts getParent() to
        // View.
        return v.getTop() + getTopOnScreen((View) v.getParent());
    }

    /**
     * formatFloatTwoDecimals
     *
     * @param f a float value
     *
     * @return the float rounded to 2 decimals after x.
     */
    public static float formatFloatTwoDecimals(float f) {
        // The pattern '####.##' keeps at most two decimals and drops trailing zeros, so 3.14159
        // becomes 3.14 and 2.5 stays 2.5.
        return formatFloatWithPattern(f, "####.##");
    }

    /**
     * formatFloatWithPattern
     *
     * @param f      a float value
     * @param format pattern mask
     *
     * @return the float rounded to set decimals after x.
     */
    public static float formatFloatWithPattern(float f, String format) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Forcing '.' as the decimal separator lets Float.valueOf parse the formatted text in
        // locales that use a comma, where '3,14' would otherwise throw.
        dfs.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat(format, dfs);
        double d = f;
        try {
            // DecimalFormat rounds half-even by default, so 0.125 formats as 0.12; output that
            // cannot be parsed as a float yields 0.
            return Float.valueOf(df.format(d)).floatValue();
        }
        catch (NumberFormatException nfe) {
            return 0f;
        }
    }

    /**
     * Returns the list preferred item height defined in the current theme, in pixels.
     *
     * @param context
     *
     * @return the list preferred item height used in the current style
     */
    public static int getListPreferredItemHeight(Context context) {
        // Resolves the theme attribute as a dimension in pixels, truncated to int, with 0 when the
        // theme does not define it.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.listPreferredItemHeight});
        int height = (int) a.getDimension(0, 0);
        // recycle must come after the last read, because the TypedArray goes back to a shared pool
        // and must not be used afterwards.
        a.recycle();
        return height;
    }

    /**
     * Enable/disable translucent navigation bar style
     *
     * @param context
     * @param window
     * @param translucent true if translucent style should be set
     *
     * @return the updated translucent status
     * @see #setStatusBarTranslucent(Context, Window, boolean)
     * @see #supportsTranslucentStatusBar(Context)
     */
    public static boolean setNavigationBarTranslucent(Context context, Window window, boolean translucent) {
        // Acts only with non-null arguments and when isTranslucentDecorSupported holds; otherwise
        // it returns false without touching the window.
        if (context != null && window != null && isTranslucentDecorSupported(context)) {
            if (UiUtils.isLollipopOrLater()) {
                // The current system UI flags are read and combined, so other flags already set on
                // the decor view are preserved.
                int flags = window.getDecorView().getSystemUiVisibility();
                // Asking for translucency on a device without a navigation bar takes the clearing
                // branch, yet the method still returns true, because it returns the requested
                // value.
                if (translucent && hasNavigationBar(context)) {
                    // LAYOUT_STABLE plus LAYOUT_HIDE_NAVIGATION lets content lay out behind the
                    // navigation bar, which is then tinted with a translucent color instead of
                    // being opaque.
                    window.getDecorView().setSystemUiVisibility(flags
                                                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    window.setNavigationBarColor(context.getResources().getColor(R.color.black_20a));
                }
                else {
                    window.getDecorView().setSystemUiVisibility(flags
                                                                    & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                                    & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    window.setNavigationBarColor(Color.BLACK);
                }
            }
            else {
                // On API 19 and 20 the window flag FLAG_TRANSLUCENT_NAVIGATION gives the same
                // effect, since setNavigationBarColor exists only from API 21.
                if (translucent && hasNavigationBar(context)) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
            }
            return translucent;
        }
        return false;
    }

    /**
     * Indicates if content can be drawn under the navigation bar: the display has a navigation bar and
     * the translucent system decor style is supported.
     *
     * @param context
     *
     * @return true if it can
     * @see #setNavigationBarTranslucent(Context, Window, boolean)
     * @see #isTranslucentDecorSupported(Context)
     */
    public static boolean shouldDrawUnderNavBar(Context context) {
        // Requires both a navigation bar and translucent decor support; if either is missing the
        // answer is false.
        return hasNavigationBar(context) && isTranslucentDecorSupported(context);
    }

    /**
     * Indicates if the translucent system decor style is supported
     *
     * @param context
     *
     * @return true if it is
     */
    public static boolean isTranslucentDecorSupported(Context context) {
        // Below API 19 translucent decor is not available; from API 19 the framework resource flag
        // decides, cached by readTranslucentDecorFlag.
        if (UiUtils.isKitKatOrLater()) {
            return readTranslucentDecorFlag(context);
        }
        return false;
    }

    /**
     * Determine if the current display has a navigation bar.
     *
     * @param context
     * @return true if it is
     */
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        // config_showNavigationBar is a framework boolean looked up by name; an id of zero means
        // the resource is absent on this build.
        int mId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (mId != 0) {
            boolean hasNav = resources.getBoolean(mId);
            // check override flag
            String sNavBarOverride = mainKeysProperty;
            // The property read at class load overrides the resource: '1' means hardware keys and
            // therefore no navigation bar, '0' forces one, and any other value keeps the
            // resource's answer.
            if (sNavBarOverride != null) {
                if ("1".equals(sNavBarOverride)) {
                    hasNav = false;
                }
                else if ("0".equals(sNavBarOverride)) {
                    hasNav = true;
                }
            }
            return hasNav;
        }
        else if (isPreIceCreamSandwich()) {
            //No navigation bar before IcsSandwich
            return false;
        }
        else {
            // No navigation bar if there is a permanent menu key
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * Value of the "qemu.hw.mainkeys" system property, read through reflection on API 19 and above.
     */
    private static String mainKeysProperty = null;
    static {
        // The field initializer above runs before this block because it appears earlier in the
        // class, so the value set here is kept; declaring the field after the block would reset it
        // to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // SystemProperties is reached through reflection. Catching Throwable also covers
                // linkage errors, so loading the class never fails here, and any failure leaves
                // null, which hasNavigationBar treats as no override.
                final Class<?> c = Class.forName("android.os.SystemProperties");
                Method getter = c.getDeclaredMethod("get", String.class);
                getter.setAccessible(true);
                mainKeysProperty = (String) getter.invoke(null, "qemu.hw.mainkeys");
            }
            catch (final Throwable e) {
                mainKeysProperty = null;
            }
        }
    }

    /**
     * Determine the current display navigation bar height
     *
     * @param context
     * @return the height
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Returns the framework's navigation_bar_height dimension in pixels whether or not a bar
        // is shown, or 0 when the resource is missing; pair it with hasNavigationBar when the
        // bar's presence matters.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * Returns true if the smallest display dimension is at least 600dp or the device is in portrait orientation.
     *
     * @return true if it is
     */
    public static boolean isTabletLayout(Context context) {
        // True for any device whose smallest side is at least 600 dp and, on smaller devices,
        // whenever the current orientation is portrait.
        return getSmallestDisplayDp(context) >= 600 || isPortrait(context);
    }

    /**
     * Determine the smallest display dimension size
     *
     * @param context
     * @return the value in dp units
     */
    private static float getSmallestDisplayDp(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // From API 16 the real metrics include system decor; older levels use the app-visible
        // size, which can be smaller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        }
        else {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        // Dividing pixels by density converts to dp, and taking the smaller side makes the result
        // independent of orientation: 1080 x 1920 at density 3 gives 360 x 640 dp and returns 360.
        final float heightDpi = metrics.widthPixels / metrics.density;
        final float widthDpi = metrics.heightPixels / metrics.density;
        return Math.min(heightDpi, widthDpi);
    }

    /**
     * Toggle translucent status bar style
     *
     * @param context
     * @param window
     * @param translucent true if translucent style should be set
     *
     * @return the updated translucent status
     * @see #supportsTranslucentStatusBar(Context)
     */
    public static boolean setStatusBarTranslucent(Context context, Window window, boolean translucent) {
        // Same structure as setNavigationBarTranslucent, but for the status bar and with no check
        // for the bar's presence.
        if (context != null && window != null && supportsTranslucentStatusBar(context)) {
            if (UiUtils.isLollipopOrLater()) {
                int flags = window.getDecorView().getSystemUiVisibility();
                if (translucent) {
                    // LAYOUT_FULLSCREEN lets content start at the top of the screen under the
                    // status bar, which is tinted with a translucent color.
                    window.getDecorView().setSystemUiVisibility(flags
                                                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    window.setStatusBarColor(ColorUtils.getColor(context, R.color.black_20a));
                }
                else {
                    window.getDecorView().setSystemUiVisibility(flags
                                                                    & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                                    & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    // Turning translucency off sets an opaque black status bar, not the theme's
                    // original color.
                    window.setStatusBarColor(Color.BLACK);
                }
            }
            else {
                if (translucent) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
            return translucent;
        }
        return false;
    }

    /**
     * Indicates if the translucent status bar style is supported
     *
     * @param context
     *
     * @return true if the translucent status bar style is supported
     * @see android.view.WindowManager.LayoutParams#FLAG_TRANSLUCENT_STATUS
     * @see #setStatusBarTranslucent(Context, Window, boolean)
     */
    public static boolean supportsTranslucentStatusBar(Context context) {
        // Shares the cached framework flag with isTranslucentDecorSupported, so both give the same
        // answer on API 19 and later.
        if (UiUtils.isKitKatOrLater()) {
            return readTranslucentDecorFlag(context);
        }
        return false;
    }

    /**
     * Set whether the status bar should use dark or light icons/text. Only available from Marshmallow (API 23).
     *
     * @param context
     * @param window
     * @param useLightStatusBar true if dark (black) status bar icons are wanted.
     *
     * @return the updated status bar dark icons status
     * @see #supportsLightStatusBar()
     * @see View#SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
     */
    public static boolean setLightStatusBar(Context context, Window window, boolean useLightStatusBar) {
        if (context == null || window == null) {
            return false;
        }
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older levels return false
        // without any change.
        if (!supportsLightStatusBar()) {
            return false;
        }

        int flags = window.getDecorView().getSystemUiVisibility();

        try {
            if (useLightStatusBar) {
                // The light style also sets a faint status bar color from resources; the dark
                // branch only clears the flag and leaves the color as it is.
                window.setStatusBarColor(ColorUtils.getColor(context, R.color.black_5a));
                window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            else {
                window.getDecorView().setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        catch (Exception e) {
            // Failures are printed and the requested value is still returned, so the result does
            // not confirm that the change took effect.
            e.printStackTrace();
        }

        return useLightStatusBar;
    }

    /**
     * Indicates if the light (dark icons/text) status bar style is supported
     *
     * @return true if it is
     * @see View#SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
     * @see #setLightStatusBar(Context, Window, boolean)
     */
    private static boolean supportsLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * Determine the status bar height, or zero if the raw display is taller than the reported display
     *
     * @param context
     * @return the height
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        // When isFullscreenWindow reports a taller raw display, the height is 0; otherwise the
        // framework's status_bar_height dimension is used, or 0 if that resource is absent.
        if (isFullscreenWindow(context) == false) {

            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return height;
    }

    /**
     * Checks whether the raw display height, read through reflection, exceeds the reported display height
     *
     * @param context
     * @return true if it does
     */
    private static boolean isFullscreenWindow(Context context) {
        if (context == null) {
            return false;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        int rawHeight = 0;
        try {
            // getRawHeight is a hidden method; if it cannot be called, rawHeight stays 0, the
            // difference is negative, and the answer is false.
            rawHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
        }
        catch (Exception ignored) {
        }

        return rawHeight - d.getHeight() > 0;
    }

    /**
     * API compliant way to define alpha value on views
     *
     * @param view
     * @param alphaValue between 0 and 1
     */
    public static void setAlphaPreHoneycomb(View view, float alphaValue) {
        // Below API 11 View.setAlpha is unavailable, so a zero-length AlphaAnimation with
        // fillAfter keeps the view drawn at that alpha; on that path invisible views are skipped
        // and are not updated later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (view.getVisibility() == View.VISIBLE) {
                AlphaAnimation alpha = new AlphaAnimation(alphaValue, alphaValue);
                alpha.setDuration(0);
                alpha.setFillAfter(true);

                view.startAnimation(alpha);
            }
        }
        else {
            view.setAlpha(alphaValue);
        }
    }

    /**
     * Returns a SpannableString equivalent to input string, but with more space between the characters.
     *
     * <p>
     * This method only works if the TextView you're applying the SpannableString with has a monspaced font. Otherwise, the serifs are still rendered separately
     * (even though they're separated).
     * </p>
     *
     * @param string input
     * @param spacing percentage more space between characters to add
     *
     * @return the modified string
     */
    public static SpannableString applyLetterSpacing(CharSequence string, float spacing) {
        StringBuilder builder = new StringBuilder();
        // A null input produces an empty SpannableString.
        if (string != null) {
            // A no-break space follows each character except the last one and except newlines. For
            // example, 'abc' becomes 'a', space, 'b', space, 'c', and the inserted spaces do not
            // allow a line break.
            for (int i = 0; i < string.length(); i++) {
                char currentChar = string.charAt(i);
                builder.append(currentChar);
                if (i + 1 < string.length() && currentChar != '\n') {
                    builder.append("\u00A0");
                }
            }
        }
        SpannableString finalString = new SpannableString(builder.toString());
        if (builder.toString().length() > 1) {
            // Every odd index gets a ScaleXSpan of (1 + spacing) / 10; with spacing 0.5 that is
            // 0.15, so the inserted spaces are drawn at 15% of their width. Without newlines the
            // odd indices are exactly the inserted spaces; a newline gets no space after it, which
            // shifts later characters onto odd indices.
            for (int i = 1; i < builder.toString().length(); i += 2) {
                finalString.setSpan(new ScaleXSpan((1 + spacing) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return finalString;
    }

    /**
     * Returns a CharSequence equivalent to the input string, but with more space between non-space characters
     * and wider spaces.
     *
     * <p>
     * This method only works if the TextView you're applying the string with has a monspaced font. Otherwise, the serifs are still rendered separately (even
     * though they're separated).
     * </p>
     *
     * @param string the string to modify
     * @param spacing the value to apply to the modified space
     * @return spaced string
     */
    public static CharSequence applyWordSpacing(CharSequence string, float spacing) {
        // A spacing of zero or less returns the input untouched, including a null input.
        if (spacing <= 0) {
            return string;
        }
        try {
            StringBuilder builder = new StringBuilder();
            Character currentChar, nextChar;
            for (int i = 0; i < string.length(); i++) {
                currentChar = string.charAt(i);
                builder.append(currentChar);
                nextChar = i + 1 < string.length() ? string.charAt(i + 1) : null;
                // A no-break space is inserted only between two non-space characters, so existing
                // spaces stay single: 'ab c' becomes 'a', no-break space, 'b', ' ', 'c'.
                if (currentChar != ' ' && nextChar != null && nextChar != ' ') {
                    builder.append('\u00A0');
                }
            }
            SpannableString finalString = new SpannableString(builder.toString());
            if (builder.toString().length() > 1) {
                // Odd indices get a ScaleXSpan: a real space is widened to 1 + 2 * spacing, and
                // anything else is scaled to spacing. For 'ab c' with spacing 0.5, index 1 (the
                // inserted space) scales to 0.5 and index 3 (the real space) to 2.0. A leading
                // space or two spaces in a row shift the pattern, so a visible character can land
                // on an odd index and be scaled.
                for (int i = 1; i < builder.toString().length(); i += 2) {
                    float scale = 1f;
                    if (Character.valueOf(builder.toString().charAt(i)) == ' ') {
                        scale += spacing * 2;
                    }
                    else {
                        scale = spacing;
                    }
                    finalString.setSpan(new ScaleXSpan(scale), i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            return finalString;
        }
        catch (Exception e) {
            e.printStackTrace();
            return string;
        }
    }

    /**
     * Filled lazily by readTranslucentDecorFlag and kept for the life of the process; null means
     * the flag has not been read yet.
     */
    private static Boolean translucentDecorCache = null;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean readTranslucentDecorFlag(Context context) {
        if (translucentDecorCache == null) {
            // Set to false before the lookup, so a missing resource or a failed lookup is cached
            // as unsupported and not retried; the first context passed decides the value for every
            // later call.
            translucentDecorCache = false;
            int id = context.getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
            if (id != 0) {
                try {
                    translucentDecorCache = context.getResources().getBoolean(id);
                }
                catch (Resources.NotFoundException e) {
                    // not found
                    e.printStackTrace();
                }
            }
        }
        return translucentDecorCache;
    }

    // -----------------------------
    // View compatibility methods
    // -----------------------------

    public static boolean isAttachedToWindowCompat(View v) {
        if (v == null) {
            return false;
        }
        // isAttachedToWindow exists from API 19; earlier levels read View's hidden mAttachInfo
        // field, which is non-null while the view is attached. Any reflection failure answers
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return v.isAttachedToWindow();
        }
        else {
            try {
                Field mAttachInfo = View.class.getDeclaredField("mAttachInfo");
                mAttachInfo.setAccessible(true);
                Object value = mAttachInfo.get(v);
                return value != null;
            }
            catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * API compliant way to define alpha value on views
     */
    public static void setAlphaCompat(View view, float alphaValue) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alphaValue);
        }
        else {
            // Before Honeycomb, alpha is faked with an instant AlphaAnimation, so the last alpha
            // is stored in the view's tag to serve as the next animation's start value. This
            // replaces any tag already set, and a tag that is not a Float counts as alpha 1.
            float oldAlpha = 1;
            if (view.getTag() != null && view.getTag() instanceof Float) {
                oldAlpha = (Float) view.getTag();
            }
            AlphaAnimation alpha = new AlphaAnimation(oldAlpha, alphaValue);
            alpha.setDuration(0); // Make animation instant
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
            view.startAnimation(alpha);
            view.setTag(alphaValue);
        }
    }

    public static void setBackgroundCompat(View v, Drawable d) {
        if (v == null) {
            return;
        }
        // setBackground supersedes the deprecated setBackgroundDrawable from API 16 on; both clear
        // the background when given null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(d);
        }
        else {
            v.setBackgroundDrawable(d);
        }
    }

    // -----------------------------
    // Color state drawable creation methods
    // -----------------------------

    /**
     * Creates a Drawable, with given fillColor and bgColor. If we are in LOLLIPOP it creates a new {@link RippleDrawable}, otherwise a {@link StateListDrawable}.
     */
    public static Drawable createRoundedDrawable(int fillColor, int bgColor, float r) {
        // Applies one radius to all four corners.
        return createRoundedRippleDrawable(fillColor, bgColor, r, r, r, r);
    }

    public static Drawable createRoundedRippleDrawable(int fillColor,
                                                       int bgColor,
                                                       float topLeft,
                                                       float topRight,
                                                       float bottomRight,
                                                       float bottomLeft) {
        // RoundRectShape expects eight values, an x and a y radius per corner, in the order
        // top-left, top-right, bottom-right, bottom-left; each pair gets the same value, so every
        // corner is circular.
        final float[] radii = new float[8];
        radii[0] = radii[1] = topLeft;
        radii[2] = radii[3] = topRight;
        radii[4] = radii[5] = bottomRight;
        radii[6] = radii[7] = bottomLeft;
        return createRippleOrStateDrawable(fillColor, bgColor, radii);
    }

    public static Drawable createRippleOrStateDrawable(int fillColor, int bgColor, float[] radii) {
        // From API 21, a RippleDrawable uses bgColor as the ripple color and the same rounded
        // shape as both content and mask, so the ripple is clipped to the rounded corners. Earlier
        // levels get a flat StateListDrawable of fillColor with a pressed color 20% darker;
        // bgColor and radii are not applied there.
        if (isLollipopOrLater()) {
            Drawable mask = createRoundRectShapeDrawable(fillColor, radii);
            return new RippleDrawable(ColorStateList.valueOf(bgColor), mask, mask);
        }
        else {
            return createStateListDrawable(fillColor, darkenColor(fillColor));
        }
    }

    private static Drawable createRoundRectShapeDrawable(int fillColor, float[] radii) {
        // Define a rounded rectangle
        final RoundRectShape rr = new RoundRectShape(radii, null, null);
        final ShapeDrawable mask = new ShapeDrawable(rr);
        mask.getPaint().setColor(fillColor);
        return mask;
    }

    /**
     * Only the first entry whose state set matches is drawn, so the empty state set must come last
     * as the fallback; adding it first would hide the pressed, focused and activated colors.
     */
    protected static StateListDrawable createStateListDrawable(int normalState, int pressedState) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedState));
        bg.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(pressedState));
        bg.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(pressedState));

        // default state
        Drawable colorDrawable = new ColorDrawable(normalState);
        bg.addState(new int[] {}, colorDrawable);
        return bg;
    }

    public static Drawable createFilledRoundRect(Context context, int color, float rFull) {
        // All eight radii are equal, giving a uniformly rounded rectangle filled with the given
        // color.
        float[] radii = new float[] {rFull, rFull, rFull, rFull, rFull, rFull, rFull, rFull};
        RoundRectShape rr = new RoundRectShape(radii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setStyle(Style.FILL);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    private static final String[] scriptLanguageCodes =
        new String[] {"ja", "hi", "ko", "zh"};

    public static Drawable createBorderedRoundRect(Context context, int fillColor, float rFull, int borderColor) {
        float[] radii = new float[] {rFull, rFull, rFull, rFull, rFull, rFull, rFull, rFull};

        // the border
        RoundRectShape rectShape = new RoundRectShape(radii, null, null);
        // The stroke is 2 dp rounded to pixels; for example, 6 px at 480 dpi, and the fill below
        // is then inset by 6 px on every side.
        int strokeWidth = Math.round(dpToPx(2, context));
        ShapeDrawable borderDrawable = new ShapeDrawable(rectShape);
        // An InsetDrawable with zero inset keeps the border at the full layer bounds.
        InsetDrawable innerDrawable = new InsetDrawable(borderDrawable, 0);
        borderDrawable.getPaint().setStrokeWidth(strokeWidth);
        borderDrawable.getPaint().setStrokeWidth(strokeWidth);
        borderDrawable.getPaint().setStyle(Style.STROKE);
        borderDrawable.getPaint().setColor(borderColor);

        // the content
        RoundRectShape rectShape2 = new RoundRectShape(radii, null, null);
        ShapeDrawable fillDrawable = new ShapeDrawable(rectShape2);
        Drawable drawable = new InsetDrawable(fillDrawable, strokeWidth);
        fillDrawable.getPaint().setStyle(Style.FILL);
        fillDrawable.getPaint().setColor(fillColor);

        // Layer order sets drawing order: the inset fill is drawn first and the border last, so
        // the outline frames the fill.
        return new LayerDrawable(new Drawable[] {drawable, innerDrawable});
    }

    public static void animateBounce(View target) {
        // Bounce wobbles by ±3 degrees with the shrink-then-grow scale.
        animateEmphasis(target, 1, true);
    }

    public static void animateShake(View target) {
        // Shake wobbles by ±3.3 degrees (3 * 1.1) with the reversed grow-then-shrink scale.
        animateEmphasis(target, 1.1f, false);
    }

    public static void animateEmphasis(View target, float amt, boolean cardinalAmount) {
        // View.SCALE_X and the related Property constants exist from API 14, so older levels use a
        // view Animation set. That path takes amt as the rotation multiplier, ignores
        // cardinalAmount and always shrinks, then grows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            animateWobbleLegacy(target, amt);
        }
        else {
            animateEmphasisObjects(target, amt, cardinalAmount);
        }
    }

    /**
     * Animate the target view, simulating an "emphasis".
     *
     * @param target     the view to animate
     * @param factor     multiplier of the rotation wobble
     * @param jutForward true to shrink to 0.9 and then grow to 1.1, false to grow to 1.03 and then shrink to 0.9
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void animateEmphasisObjects(View target, float factor, boolean jutForward) {
        // the deformations we want to animate the view through, relative to normal view state
        float pulledInBy = 0.9f;
        // By default the view shrinks to 0.9 and then bulges to 1.1; with jutForward false it
        // grows slightly to 1.03 and then shrinks to 0.9.
        float bulgeBy = 1.1f;
        if (jutForward == false) {
            pulledInBy = 1.03f;
            bulgeBy = 0.9f;
        }

        //T0    T1    T2    T3    T4    T5    T6    T7    T8    T9   T10
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
            Keyframe.ofFloat(0, 1),
            Keyframe.ofFloat(0.1f, pulledInBy),
            Keyframe.ofFloat(0.2f, pulledInBy),
            Keyframe.ofFloat(0.3f, bulgeBy),
            Keyframe.ofFloat(0.4f, bulgeBy),
            Keyframe.ofFloat(0.5f, bulgeBy),
            Keyframe.ofFloat(0.6f, bulgeBy),
            Keyframe.ofFloat(0.7f, bulgeBy),
            Keyframe.ofFloat(0.8f, bulgeBy),
            Keyframe.ofFloat(0.9f, bulgeBy),
            Keyframe.ofFloat(1f, 1));
        // The Y scale uses the same keyframes as X, so the view scales uniformly.
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
            Keyframe.ofFloat(0, 1),
            Keyframe.ofFloat(0.1f, pulledInBy),
            Keyframe.ofFloat(0.2f, pulledInBy),
            Keyframe.ofFloat(0.3f, bulgeBy),
            Keyframe.ofFloat(0.4f, bulgeBy),
            Keyframe.ofFloat(0.5f, bulgeBy),
            Keyframe.ofFloat(0.6f, bulgeBy),
            Keyframe.ofFloat(0.7f, bulgeBy),
            Keyframe.ofFloat(0.8f, bulgeBy),
            Keyframe.ofFloat(0.9f, bulgeBy),
            Keyframe.ofFloat(1f, 1));
        // Rotation holds -3 * factor degrees for the first 200 ms, alternates sign every 100 ms
        // from 300 ms to 900 ms, and returns to 0 at the end; factor 1.1 gives ±3.3 degrees.
        PropertyValuesHolder rotation = PropertyValuesHolder.ofKeyframe(View.ROTATION,
            Keyframe.ofFloat(0, 0),
            Keyframe.ofFloat(0.1f, -3 * factor),
            Keyframe.ofFloat(0.2f, -3 * factor),
            Keyframe.ofFloat(0.3f, 3 * factor),
            Keyframe.ofFloat(0.4f, -3 * factor),
            Keyframe.ofFloat(0.5f, 3 * factor),
            Keyframe.ofFloat(0.6f, -3 * factor),
            Keyframe.ofFloat(0.7f, 3 * factor),
            Keyframe.ofFloat(0.8f, -3 * factor),
            Keyframe.ofFloat(0.9f, 3 * factor),
            Keyframe.ofFloat(1f, 0));

        // Keyframe fractions map onto the 1000 ms duration, so each step is 100 ms: the pull-in is
        // reached at 100 ms and held until 200 ms, the bulge is reached at 300 ms and held until
        // 900 ms, and the scale returns to 1 at 1000 ms.
        ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY, rotation).setDuration(1000).start();
    }

    private static void animateWobbleLegacy(View target, float angle) {
        // Compress the target view into bounce,
        AnimationSet invokeAnim = new AnimationSet(true);
        // AnimationSet(true) makes the children share the set's interpolator. The scales run from
        // 1 to 0.9 over 0-100 ms, 0.9 to 1.1 over 200-300 ms, and 1.1 back to 1 over 900-1000 ms,
        // all pivoting on the view's center.
        ScaleAnimation scale1 = new ScaleAnimation(1, 0.9f, 1, 0.9f, Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, .5f);
        scale1.setDuration(100);
        scale1.setStartOffset(0);
        invokeAnim.addAnimation(scale1);
        ScaleAnimation scale2 = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, .5f);
        scale2.setDuration(100);
        scale2.setStartOffset(200);
        invokeAnim.addAnimation(scale2);
        ScaleAnimation scale3 = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, .5f);
        scale3.setDuration(100);
        scale3.setStartOffset(900);
        invokeAnim.addAnimation(scale3);

        // and wobble...
        RotateAnimation rotate = new RotateAnimation(0, -3 * angle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        // The rotations fill 100 ms slots from 0 to 1000 ms, except the gap at 100-200 ms: first 0
        // to -3 * angle, then alternating between -3 * angle and 3 * angle, and finally back to 0.
        rotate.setDuration(100);
        rotate.setStartOffset(0);
        invokeAnim.addAnimation(rotate);
        RotateAnimation rotate2 = new RotateAnimation(-3 * angle, 3 * angle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotate2.setDuration(100);
        rotate2.setStartOffset(200);
        invokeAnim.addAnimation(rotate2);
        RotateAnimation rotate3 = new RotateAnimation(3 * angle, -3 * angle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotate3.setDuration(100);
        rotate3.setStartOffset(300);
        invokeAnim.addAnimation(rotate3);
        RotateAnimation rotate4 = new RotateAnimation(-3 * angle, 3 * angle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotate4.setDuration(100);
        rotate4.setStartOffset(400);
        invokeAnim.addAnimation(rotate4);
        RotateAnimation rotate5 = new RotateAnimation(3 * angle, -3 * angle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotate5.setDuration(100);
        rotate5.setStartOffset(500);
        invokeAnim.addAnimation(rotate5);
        RotateAnimation rotate6 = new RotateAnimation(-3 * angle, 3 * angle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotate6.setDuration(100);
        rotate6.setStartOffset(600);
        invokeAnim.addAnimation(rotate6);
        RotateAnimation rotate7 = new RotateAnimation(3 * angle, -3 * angle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotate7.setDuration(100);
        rotate7.setStartOffset(700);
        invokeAnim.addAnimation(rotate7);
        RotateAnimation rotate8 = new RotateAnimation(-3 * angle, 3 * angle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotate8.setDuration(100);
        rotate8.setStartOffset(800);
        invokeAnim.addAnimation(rotate8);
        RotateAnimation rotate9 = new RotateAnimation(3 * angle, 0, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
        rotate9.setDuration(100);
        rotate9.setStartOffset(900);
        invokeAnim.addAnimation(rotate9);

        target.startAnimation(invokeAnim);
    }

    public static int darkenColor(int color) {
        float[] hsvColor = new float[3];
        Color.colorToHSV(color, hsvColor);
        // Scaling the HSV value by 0.8 darkens the color by 20%; for example, a value of 1.0
        // becomes 0.8. HSVToColor with a three-element array returns an opaque color, so any alpha
        // in the input is dropped.
        hsvColor[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsvColor);
        return color;
    }

    /**
     * Convenience method to alter the alpha value of a color int
     *
     * @param color
     * @param alpha value between 0 and 1
     *
     * @return the modified color
     */
    public static int withAlpha(int color, float alpha) {
        // An alpha of 0 to 1 is scaled to 0 to 255 and truncated, so 0.5 gives 127; the original
        // color's alpha is replaced, not combined.
        return Color.argb((int) (255 * alpha),
            Color.red(color),
            Color.green(color),
            Color.blue(color));
    }

    public static void startActivitySafely(Context context, Intent i) {
        // The flag is added to the caller's Intent object, so that Intent still carries NEW_TASK
        // after this call.
        if (!(context instanceof Activity)) {
            // avoid crash "Calling startActivity() from outside of an Activity context requires the FLAG_ACTIVITY_NEW_TASK flag"
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    public static void hideKeyboard(Context context, View fromView) {

        if (context == null || fromView == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The window token comes from fromView, so the view must be attached for the keyboard to
        // close.
        imm.hideSoftInputFromWindow(fromView.getWindowToken(), 0);
    }

    public static void showKeyboard(View fromView) {

        if (fromView == null) {
            return;
        }

        InputMethodManager imm =
            (InputMethodManager) fromView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.showSoftInput(fromView, 0);
        fromView.requestFocus();
    }

    /**
     * Makes the fast-scroll thumb show only while the user scrolls and hide shortly after
     * scrolling stops. It does this by driving hidden fields of the list's fast scroller through
     * reflection and wrapping the existing scroll listener.
     */
    public static void enableAutoHideFastScroll(final AbsListView view) {
        try {
            view.setFastScrollEnabled(true);
            // Below API 11 only plain fast scroll is enabled; setFastScrollAlwaysVisible and the
            // rest need API 11.
            if (UiUtils.isApiBelow(Build.VERSION_CODES.HONEYCOMB)) {
                return;
            }
            view.setFastScrollAlwaysVisible(false);
            final Object fastScroller = getFastScroller(view);
            Field mLongListField = fastScroller.getClass().getDeclaredField("mLongList");
            mLongListField.setAccessible(true);
            // When the fast scroller's mLongList field is true, the method stops here with
            // always-visible switched off.
            boolean mLongList = mLongListField.getBoolean(fastScroller);
            if (mLongList) {
                return;
            }
            Field mThumbImageField = fastScroller.getClass().getDeclaredField("mThumbImage");
            mThumbImageField.setAccessible(true);
            final ImageView thumbImage = (ImageView) mThumbImageField.get(fastScroller);

            Field mOnScrollListenerField = AbsListView.class.getDeclaredField("mOnScrollListener");
            mOnScrollListenerField.setAccessible(true);
            // The current listener is read from AbsListView's hidden field because there is no
            // public getter; the wrapper below forwards every callback to it, so existing scroll
            // handling keeps working.
            final AbsListView.OnScrollListener originalListener = (AbsListView.OnScrollListener) mOnScrollListenerField.get(view);
            if (thumbImage != null) {
                thumbImage.setVisibility(View.INVISIBLE);
            }
            // From here the thumb starts invisible, the normal vertical scrollbar is disabled, and
            // always-visible mode is on, so the listener below alone drives the thumb's
            // visibility.
            view.setVerticalScrollBarEnabled(false);
            view.setFastScrollAlwaysVisible(true);
            view.setOnScrollListener(new OnScrollListener() {
                // Created on the calling thread, so this method must run on a thread with a
                // Looper, normally the main thread.
                final Handler handler = new Handler();

                @Override
                public void onScrollStateChanged(final AbsListView view, int scrollState) {
                    if (originalListener != null) {
                        originalListener.onScrollStateChanged(view, scrollState);
                    }
                    switch (scrollState) {
                        case OnScrollListener.SCROLL_STATE_FLING:
                        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            // Scrolling or flinging cancels any hide still pending on this handler
                            // and shows the thumb again.
                            handler.removeCallbacksAndMessages(null);
                            if (thumbImage != null) {
                                thumbImage.setVisibility(View.VISIBLE);
                            }

                            break;
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            // hide ALL
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // 1.5 s after scrolling becomes idle, always-visible is
                                    // switched off; 300 ms later the thumb is hidden and
                                    // always-visible is switched back on. The 300 ms step is
                                    // posted on a separate Handler, so once it is queued,
                                    // removeCallbacksAndMessages on the field handler does not
                                    // cancel it.
                                    view.setFastScrollAlwaysVisible(false);

                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            //hide the fastscroll thumbnail
                                            if (thumbImage != null) {
                                                thumbImage.setVisibility(View.INVISIBLE);
                                            }
                                            view.setFastScrollAlwaysVisible(true);
                                        }
                                    }, 300);
                                }
                            }, 1500);
                            break;
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (originalListener != null) {
                        originalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                }
            });
        }
        catch (Exception e) {
            // Any reflection failure is printed and leaves whatever was already applied, such as
            // fast scroll enabled without auto-hide.
            e.printStackTrace();
        }
    }

    /**
     * Moves the fast scroller track and container bounds by the given top and bottom insets.
     */
    public static void adjustFastScrollBounds(final AbsListView view, int top, int bottom) {
        if (view == null) {
            return;
        }
        // this means when no override bounds are wanted
        if (bottom < 0 && top < 0) {
            return;
        }

        // A negative top or bottom leaves that edge as it is. Track bounds and container bounds
        // are adjusted in separate try blocks, so a missing field in one does not stop the other.
        Object fastScroller;
        try {
            fastScroller = getFastScroller(view);
            try {
                Field mTrackImageField = fastScroller.getClass().getDeclaredField("mTrackImage");
                mTrackImageField.setAccessible(true);
                ImageView trackImage = (ImageView) mTrackImageField.get(fastScroller);
                if (top >= 0) {
                    trackImage.setTop(top);
                }
                if (bottom >= 0) {
                    // bottom is an inset from the list's bottom edge and is turned into a
                    // coordinate by subtracting it from the list height: a height of 1000 with
                    // bottom 50 gives 950.
                    trackImage.setBottom(view.getHeight() - bottom);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Field mContainerRectField = fastScroller.getClass().getDeclaredField("mContainerRect");
                mContainerRectField.setAccessible(true);
                Rect mContainerRect = (Rect) mContainerRectField.get(fastScroller);
                if (top >= 0) {
                    // move the container top by two thirds of its distance from the action bar height
                    int delta = (top - ToolbarUtils.getActionBarSize(view.getContext())) / 3 * 2;
                    // Integer arithmetic divides before multiplying: top 200 with a 56 px action
                    // bar size gives (144 / 3) * 2 = 96, so the container top becomes 104.
                    mContainerRect.top = top - delta;
                }
                if (bottom >= 0) {
                    mContainerRect.bottom = view.getHeight() - bottom;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            // If the fast scroller itself cannot be read, the method returns before zeroing the
            // header count and list offset.
            e.printStackTrace();
            return;
        }
        //set this so that the side bar is stuck against the top
        try {
            Field mHeaderCountField = fastScroller.getClass().getDeclaredField("mHeaderCount");
            mHeaderCountField.setAccessible(true);
            // mHeaderCount and mListOffset are each set in their own try block, so a missing field
            // does not block the other; failures here are not reported.
            mHeaderCountField.setInt(fastScroller, 0);
        }
        catch (Exception e) {
        }
        //set this so that the side bar is stuck against the top
        try {
            Field mListOffsetField = fastScroller.getClass().getDeclaredField("mListOffset");
            mListOffsetField.setAccessible(true);
            mListOffsetField.setInt(fastScroller, 0);
        }
        catch (Exception e) {
        }

    }

    public static void setFastScrollTouchTarget(AbsListView view) {
        if (view == null) {
            return;
        }
        try {
            Object fastScroller = getFastScroller(view);
            Field mLongListField = fastScroller.getClass().getDeclaredField("mLongList");
            mLongListField.setAccessible(true);

            Field mThumbImageField = fastScroller.getClass().getDeclaredField("mThumbImage");
            mThumbImageField.setAccessible(true);
            ImageView thumbImage = (ImageView) mThumbImageField.get(fastScroller);

            if (thumbImage != null) {


                Field mMinimumTouchTargetField = fastScroller.getClass().getDeclaredField("mMinimumTouchTarget");
                if (mMinimumTouchTargetField != null) {
                    mMinimumTouchTargetField.setAccessible(true);
                    // Sets the hidden minimum touch target to twice the thumb's current width,
                    // which is 0 until the thumb has been laid out.
                    mMinimumTouchTargetField.setInt(fastScroller, thumbImage.getWidth() * 2);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object getFastScroller(AbsListView view) throws NoSuchFieldException, IllegalAccessException {
        // The field is named mFastScroll from API 21 and mFastScroller before that. Whatever the
        // field holds is returned, and callers dereference it inside their own catch blocks.
        String fieldName = isLollipopOrLater() ? "mFastScroll" : "mFastScroller";
        Field mFastScrollField = AbsListView.class.getDeclaredField(fieldName);
        mFastScrollField.setAccessible(true);
        final Object fastScroller = mFastScrollField.get(view);
        return fastScroller;
    }

    /**
     * Changes string to title case.
     *
     * @param input The String that should be turned into Title Case.
     *
     * @return String input converted to Title Case.
     */
    public static String toTitleCase(String input) {
        if (input == null) {
            return null;
        }

        // titleCase is true at the start and after any whitespace: the next non-whitespace
        // character is converted to title case, and the rest of the word is lowercased. 'hELLO
        // wORLD' becomes 'Hello  World', spacing is kept, and an empty string stays empty.
        boolean titleCase = true;
        StringBuilder titleString = new StringBuilder(input);

        int len = titleString.length();

        for (int x = 0; x < len; x++) {
            char curCharacter = titleString.charAt(x);

            if (titleCase) {
                // Character is not a whitespace character, so make uppercase
                if (!Character.isWhitespace(curCharacter)) {
                    // Character.toTitleCase differs from toUpperCase for a few digraph characters
                    // that have distinct title-case forms.
                    titleString.setCharAt(x, Character.toTitleCase(curCharacter));
                    titleCase = false;
                }
            }
            else {
                // Character is whitespace, so we would expect the next character to be capitalized
                if (Character.isWhitespace(curCharacter)) {
                    titleCase = true;
                }
                else {
                    titleString.setCharAt(x, Character.toLowerCase(curCharacter));
                }
            }
        }

        return titleString.toString();
    }

    /**
     * Returns true if the screen is on (interactive)
     */
    public static boolean isScreenOn(Context context) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive exists from API 20 and replaces the deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // API 20 specific code
            return powerManager.isInteractive();
        }
        else {
            // API older
            return powerManager.isScreenOn();
        }
    }

    /**
     * Fires an intent to close system-wide dialogs (e.g. the recent apps dialog when HOME is pressed)
     *
     * @param context
     */
    public static final void closeSystemDialogs(Context context) {
        // Unlike closeSystemDialogsQuietly, this neither checks for a null context nor catches
        // failures from sendBroadcast.
        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeDialog);
    }

    public static void scaleTextSize(TextView view, float factor) {
        if (view == null) {
            return;
        }
        // getTextSize is in pixels, so the new size is set with COMPLEX_UNIT_PX; the default unit
        // of setTextSize is sp, which would apply the scaled density a second time. For example,
        // 42 px with factor 1.5 becomes 63 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * factor);
    }

    public static int measureViewHeight(View view) {
        // Measures at the full real screen width and reuses an existing measured height if there
        // is one.
        return measureViewHeightAtWidth(view, getRealScreenWidth(view.getContext()), false);
    }

    public static int measureViewHeightAtWidth(View view, float width, boolean force) {
        if (view == null) {
            return 0;
        }
        // Without force, a previously measured positive height is returned as it is, even if it
        // was measured at a different width.
        if ((force == false) && view.getMeasuredHeight() > 0) {
            return view.getMeasuredHeight();
        }
        // EXACTLY fixes the width, while UNSPECIFIED with size 0 lets the height grow to whatever
        // the content needs.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        // Layout uses the real screen bounds regardless of the width argument, so the measured
        // width and the laid-out width can differ.
        view.layout(0, 0, getRealScreenWidth(view.getContext()), getRealScreenHeight(view.getContext()));
        return view.getMeasuredHeight();
    }

    /**
     * Loads a drawable resource using the context theme where supported.
     *
     * @return the drawable, or null if the context is null or the resource is not found
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawableCompat(Context context, int drawable) {
        if (context == null) {
            return null;
        }
        try {
            Resources res = context.getResources();
            // From API 21 the context theme resolves theme attributes used inside the drawable;
            // the older overload takes no theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return res.getDrawable(drawable, context.getTheme());
            }
            return res.getDrawable(drawable);
        }
        catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
            return null;
        }
    }

    public static boolean isContentShorterThan(View content, int screenHeight) {
        // Estimates the content height as the first child's height times the number of rows,
        // treating every row as that tall, and compares it with screenHeight. A non-RecyclerView,
        // a zero height, or a list with no layout manager, children, adapter or items answers
        // false.
        if (content instanceof RecyclerView == false || content == null) {
            return false;
        }
        RecyclerView recyclerView = (RecyclerView) content;
        if (screenHeight == 0) {
            return false;
        }
        try {
            if (recyclerView == null || recyclerView.getLayoutManager() == null || recyclerView.getChildCount() <= 0 ||
                recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() <= 0) {
                return false;
            }
            int itemHeight = recyclerView.getChildAt(0).getHeight();
            int numColumns = 1;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager grid = ((GridLayoutManager) recyclerView.getLayoutManager());
                numColumns = grid.getSpanCount();
            }
            // Rows round up for a partial last row: 10 items in 3 columns give 4 rows, so with 200
            // px items the content is 800 px and a height of 1000 returns true.
            int rows = (int) Math.ceil(recyclerView.getAdapter().getItemCount() / (double) numColumns);
            return screenHeight > itemHeight * rows;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isRecyclerContentShorter(View recycler) {
        if (recycler instanceof RecyclerView == false || recycler == null) {
            return false;
        }
        RecyclerView recyclerView = (RecyclerView) recycler;
        // Uses the recycler's own height, which is 0 before layout, so the answer is false until
        // the recycler has been laid out.
        return isContentShorterThan(recyclerView, recyclerView.getHeight());
    }

    public static boolean isHolidaySeason(Context context) {
        // The current time uses the default time zone; only the locale comes from the
        // configuration.
        Calendar calendar = new GregorianCalendar(context.getResources().getConfiguration().locale);
        int month = calendar.get(Calendar.MONTH);
        int theDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, so 11 is December and 0 is January: the window is all of
        // December plus January 1 to 6.
        boolean isHolidaySeason = (month == 11 || (month == 0 && theDay <= 6));
        return isHolidaySeason;
    }

    /**
     * Each value is the upper dpi bound of its bucket as used by getDensityBucket, and the label
     * is what toString returns.
     */
    public static enum ScreenDensity {

        XXXHDPI(640, "XXXHDPI"),
        XXHDPI(480, "XXHDPI"),
        XHDPI(320, "XHDPI"),
        HDPI(240, "HDPI"),
        MDPI(160, "MDPI"),
        LDPI(120, "LDPI");

        ScreenDensity(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Package-private, so getDensityBucket compares against it directly.
         */
        int value;

        String name;

        @Override
        public String toString() {
            return name;
        }
    }

    public static void closeSystemDialogsQuietly(Context context) {
        // A null context is ignored, and any exception from the broadcast is printed instead of
        // thrown.
        if (context == null) {
            return;
        }
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-creates the bitmap by copying its pixels through a memory-mapped temporary file in the cache directory.
     */
    public static Bitmap reloadBitmapViaFile(final Context ctx, Bitmap bitmap) {
        // Copies the pixels out to a memory-mapped file in the cache directory, recycles the
        // original, then allocates a bitmap of the same size and config and copies the pixels
        // back, so the original's pixel memory is released before the new bitmap is allocated.
        RandomAccessFile randomAccessFile = null;
        try {
            // The file name is fixed, so calls running at the same time would map the same file.
            File tmpBmpFile = new File(ctx.getCacheDir() + File.separator + "temp.tmp");
            randomAccessFile = new RandomAccessFile(tmpBmpFile, "rw");
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            Config bmpConfiguration = bitmap.getConfig();
            FileChannel fileChannel = randomAccessFile.getChannel();
            // The mapping is rowBytes * height bytes, the size copyPixelsToBuffer writes; for
            // example, a 100 x 50 ARGB_8888 bitmap has 400 row bytes and needs 20000 bytes.
            MappedByteBuffer map = fileChannel.map(MapMode.READ_WRITE, 0, bitmap.getRowBytes() * bmpHeight);
            bitmap.copyPixelsToBuffer(map);
            bitmap.recycle();
            System.gc();
            bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, bmpConfiguration);
            // The buffer is rewound to 0 because the first copy advanced its position; without
            // this, the second copy would read from the end.
            map.position(0);
            bitmap.copyPixelsFromBuffer(map);
            fileChannel.close();
            randomAccessFile.close();
            tmpBmpFile.delete();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The file is closed again here to cover failures before the closes above; closing a
            // RandomAccessFile a second time has no effect.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A failure after recycle but before the new bitmap exists leaves a recycled bitmap, which
        // is returned as null; a failure before recycle returns the original bitmap unchanged.
        return bitmap != null && bitmap.isRecycled() ? null : bitmap;
    }

    public static Drawable createProgressDrawable(Context context, int dp, int bgColor, int progressColor, int secondaryProgressColor) {
        if (context == null) {
            return null;
        }
        // PROGRESSDRAWABLE
        float pillRadius = UiUtils.dpToPx(dp / 2, context);
        // The corner radius is half of dp, using integer division before conversion, so dp 5 gives
        // a radius of 2 dp; all eight radii are equal, so both ends of the bar are rounded.
        float[] radii = new float[] {pillRadius, pillRadius, pillRadius, pillRadius, pillRadius, pillRadius, pillRadius, pillRadius};

        // bg
        RoundRectShape rectShape = new RoundRectShape(radii, null, null);
        ShapeDrawable bg = new ShapeDrawable(rectShape);
        // The intrinsic height is set to dp directly and is treated as pixels, without conversion.
        bg.setIntrinsicHeight(dp);
        bg.getPaint().setColor(bgColor);

        // secondary
        RoundRectShape rectShape2 = new RoundRectShape(radii, null, null);
        ShapeDrawable secondary = new ShapeDrawable(rectShape2);
        secondary.getPaint().setColor(secondaryProgressColor);
        secondary.setIntrinsicHeight(dp);
        // A ClipDrawable with LEFT gravity and HORIZONTAL clipping shows a part of the layer,
        // measured from the left, in proportion to its level, which a ProgressBar sets from its
        // progress values.
        ClipDrawable secondaryClip = new ClipDrawable(secondary, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        // progress
        RoundRectShape rectShape3 = new RoundRectShape(radii, null, null);
        ShapeDrawable progress = new ShapeDrawable(rectShape3);
        progress.setIntrinsicHeight(dp);
        progress.getPaint().setColor(progressColor);
        ClipDrawable progressClip = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[] {bg, secondaryClip, progressClip});
        // The ids let a ProgressBar find its background, secondary progress and progress layers;
        // the indices follow the array order above.
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);
        return progressDrawable;
    }

    public static Drawable createCircleBitmapDrawable(Context context, int color) {
        // A 400 x 400 bitmap holds a centered circle of radius 200 that touches every edge;
        // anti-aliasing smooths its outline.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawCircle(
            bitmap.getWidth() / 2,
            bitmap.getHeight() / 2,
            bitmap.getWidth() / 2,
            paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view != null) {
            // removeOnGlobalLayoutListener exists from API 16; older levels use the earlier name
            // removeGlobalOnLayoutListener.
            if (UiUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
            else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            }
        }
    }

    public static void setTabLayoutTypeface(TabLayout tabLayout, TypefaceHelper.FontAsset bodoniFontAsset) {
        try {
            // Reaches into TabLayout's hidden mTabStrip and each tab view's hidden mTextView to
            // apply the font asset's typeface. Tabs without a text view are skipped, and any
            // reflection failure is printed and ends the loop.
            final Field mTabStrip = TabLayout.class.getDeclaredField("mTabStrip");
            mTabStrip.setAccessible(true);
            LinearLayout mTabStripLayout = (LinearLayout) mTabStrip.get(tabLayout);
            for (int i = 0; i < mTabStripLayout.getChildCount(); i++) {
                LinearLayout tabView = (LinearLayout) mTabStripLayout.getChildAt(i);
                Class<?> clazz = tabView.getClass();
                Field textViewField = clazz.getDeclaredField("mTextView");
                textViewField.setAccessible(true);
                TextView textView = (TextView) textViewField.get(tabView);
                AppLogger.info("TABLAYOUT", "textView == null? " + (textView == null));
                if (textView != null) {
                    textView.setTypeface(bodoniFontAsset.getTypeface(tabLayout.getContext()));
                }
            }
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears backgrounds and images of a view tree and removes child views where possible.
     *
     * @param baseView
     */
    public static void recycleViewTree(View baseView) {
        try {
            // Walks the tree depth first: every visited view has its background cleared,
            // ImageViews drop their bitmap, UnrecyclableView keeps its children, and other
            // ViewGroups are emptied after their children have been processed.
            ImageRoundingUtils.setBackground(baseView, (Drawable) null);
            if (baseView instanceof ImageView) {
                ((ImageView) baseView).setImageBitmap(null);
            }
            else if (baseView instanceof UnrecyclableView) {
                // dont remove views
            }
            else if (baseView instanceof ViewGroup) {
                ViewGroup vg = ((ViewGroup) baseView);
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    recycleViewTree(child);
                }
                if (baseView instanceof RecyclerView) {
                    RecyclerView rv = ((RecyclerView) baseView);
                    // RecyclerViewHelper recycles the views, and any view holders it still reports
                    // are walked too, since they may not be among the current children.
                    RecyclerViewHelper.recycleAllViews(rv);
                    // recycle remaining views
                    for (int i = 0; i < RecyclerViewHelper.getHolderCount(rv); i++) {
                        RecyclerView.ViewHolder holder = RecyclerViewHelper.getHolderAt(rv, i);
                        if (holder != null) {
                            recycleViewTree(holder.itemView);
                        }
                    }

                }
                // AdapterView rejects removeAllViews with UnsupportedOperationException, so its
                // children are left attached.
                if (vg instanceof AdapterView == false) {
                    vg.removeAllViews();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static CharSequence getInstrumentalMessage(Context context) {
        String[] parts = getInstrumentalMessageParts(context);
        if (parts != null) {
            // The first part keeps the default color. The span starts at parts[0].length(), the
            // index of the inserted newline, and covers everything after it: with parts 'A' and
            // 'B' the text is 'A', newline, 'B', and the span covers the last two characters.
            SpannableStringBuilder messageSpan = new SpannableStringBuilder(parts[0]);
            messageSpan.append("\n");
            messageSpan.append(parts[1]);
            int nextStartSpan = parts[0].length();

            messageSpan.setSpan(
                new ForegroundColorSpan(ColorUtils.getColor(context, R.color.white_70a)),
                nextStartSpan,
                messageSpan.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return messageSpan;
        }
        else {
            // If the parts cannot be produced, the raw resource string is returned without
            // styling.
            return context.getString(R.string.fragment_lyrics_instrumental);
        }
    }

    /**
     * Splits the instrumental message, with dots removed, into its first line and the remaining
     * non-empty lines joined by line breaks.
     *
     * @param context
     *
     * @return the two parts, or null if the context is null or an error occurs
     */
    public static String[] getInstrumentalMessageParts(Context context) {
        if (context == null) {
            return null;
        }
        try {
            String[] parts = new String[2];
            // All periods are removed before the text is split on newlines.
            String instrumental = context.getResources().getString(R.string.fragment_lyrics_instrumental).replace(".", "");
            String[] tempNames = instrumental.split("\n");
            String track = "";
            // With a single line, the whole text becomes parts[0] and parts[1] is empty. Otherwise
            // the first line becomes parts[0] and the remaining non-empty lines are joined with
            // newlines: 'One.', blank line, 'Two', 'Three' gives 'One' and 'Two' newline 'Three'.
            if (tempNames != null && tempNames.length > 1) {
                StringBuilder lines = new StringBuilder();
                instrumental = tempNames[0];
                boolean first = true;
                for (int i = 1; i < tempNames.length; i++) {
                    if (TextUtils.isEmpty(tempNames[i]) == false) {
                        if (first == false) {
                            lines.append("\n");
                        }
                        else {
                            first = false;
                        }
                        lines.append(tempNames[i]);
                    }
                }
                track = lines.toString();
            }
            parts[0] = instrumental;
            parts[1] = track;
            return parts;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static View inflateStub(View self, ViewStub stub) {
        if (stub != null) {
            // A stub still in the hierarchy is inflated, which replaces it. Once inflated, the
            // stub has no parent, so later calls look up the inflated view by its id in self, and
            // return null when self is null.
            if (stub.getParent() != null) {
                return stub.inflate();
            }
            else if (self != null) {
                return self.findViewById(stub.getInflatedId());
            }
        }
        return null;
    }

    public static void loadUserImages(Context context, MXMCrowdUser user, final ImageView userPhoto, final ImageView userRankIcon) {
        if (context == null || user == null) {
            return;
        }

        if (userPhoto != null) {

            // The letter avatar built from the user's initials and rank color is shown at once and
            // reused as both placeholder and error image, so the photo view is never empty.
            LetterAvatarDrawable errorDrawable = LetterAvatarDrawable.builder(context)
                .setLetters(user.getInitials())
                .setColor(user.getRankColor())
                .build();

            userPhoto.setImageDrawable(errorDrawable);
            // Picasso loads the profile photo asynchronously, scaled to the view with center crop
            // and a bordered circle transform.
            Picasso.with(context)
                .load(user.getProfilePhotoUrl())
                .placeholder(errorDrawable)
                .error(errorDrawable)
                .fit()
                .centerCrop()
                .transform(new CircleTransformOptions().setBordered(true).build())
                .into(userPhoto);
        }

        if (userRankIcon != null) {
            // The rank icon is fitted inside the view; if it fails to load, a solid circle in the
            // rank color is shown instead.
            Picasso.with(context)
                .load(user.getRankImageUrl())
                .fit()
                .centerInside()
                .error(UiUtils.createCircleBitmapDrawable(context, user.getRankColor()))
                .into(userRankIcon);
        }
    }
}
