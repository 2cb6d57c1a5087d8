/*
 * Static helpers for native ad views. One opens the AdChoices page from a string resource in a
 * view intent. One visually disables the last child of an enclosing AdMob NativeAdView. The other
 * two use reflection on a Facebook NativeAd to check the runtime class of an internal field. Each
 * method catches its own exceptions and falls back to a no-op or false.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewParent;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;

import java.lang.reflect.Field;

public class AdChoiceHelper {

    /**
     * Any exception while building or starting the view intent is caught and ignored, so the
     * caller gets no signal of failure.
     */
    public static void openAdChoicePage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.url_admob_adchoice)));
            ViewUtils.startActivitySafely(context, intent);
        } catch (Exception exc) {
        }
    }

    /**
     * If the view is hosted in an AdMob NativeAdView, makes its adChoice icon invisible.
     *
     * @param v - The AdView as captured by the creator
     * @return True if the adChoice icon was hidden, false otherwise.
     */
    public static boolean hideAdMobAdChoice(View v) {
        try {
            if (v != null && v.getParent() != null) {
                ViewParent parent = v.getParent();
                AppLogger.debug("FANMediationHelper", "parent class: "+parent.getClass().getCanonicalName());
                if (parent instanceof NativeAdView) {
                    AppLogger.debug("FANMediationHelper", "Serving AdMob ads --> removing adChoice icon!");
                    // Only the direct parent is checked, not further ancestors. The last child of
                    // the NativeAdView is made transparent, unclickable and unfocusable rather
                    // than removed, so the layout does not change.
                    View _v = ((NativeAdView) parent).getChildAt(((NativeAdView) parent).getChildCount() - 1);
                    _v.setAlpha(0f);
                    _v.setClickable(false);
                    _v.setFocusableInTouchMode(false);
                    return true;
                }
            }else {
            AppLogger.debug("FANMediationHelper", "null view or parent");
            }
        } catch (Exception exc) {
            AppLogger.error("FANMediationHelper", "Error why hiding AdMob adChoice icon!");
        }
        return false;
    }

    /**
     * Reads the field named "a" declared on NativeAd through reflection and returns the class of
     * its value. Returns null when the value is null or any exception or error occurs.
     */
    private static Class getAdImplClass(NativeAd nativeAd) {
        try {
            Field f = NativeAd.class.getDeclaredField("a");
            f.setAccessible(true);
            Object o = f.get(nativeAd);
            if (o == null) {
                return null;
            }
            return o.getClass();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
        return null;
    }

    public static boolean isFacebookAd(NativeAd nativeAd) {
        try {
            Class c = getAdImplClass(nativeAd);
            // Returns true only when the class name matches exactly. A null class, a different
            // class, or any thrown exception or error yields false.
            if (c != null && c.getName().equals("com.facebook.ads.internal.adapters.c")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
        return false;
    }
}
