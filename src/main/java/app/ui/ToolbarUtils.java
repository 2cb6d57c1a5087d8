/*
 * Helpers for the support Toolbar and action bar: resolving the toolbar background and height from
 * the theme, reaching the Toolbar's private title, subtitle and navigation views by reflection,
 * and building title text with a font span and an optional badge image. The title and subtitle
 * setters chain down to createBadgedText, passing resId -1 for no badge, and apply the result only
 * when getSupportActionBar is non-null.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ToolbarUtils {

	public static Drawable getToolbarBackground(Context context) {
        // toolbarStyle is read from the context theme; -1 means the theme sets none, and a plain
        // blue ColorDrawable is returned.
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(new int[] { R.attr.toolbarStyle });
        int resourceId = styledAttrs.getResourceId(0, -1);
        styledAttrs.recycle();
        if (resourceId < 0) {
            return new ColorDrawable(Color.BLUE);
        }

        // The style is applied to a fresh theme so background is resolved from the toolbar style
        // alone, not from the activity theme.
        Resources.Theme dstTheme = context.getResources().newTheme();
        dstTheme.applyStyle(resourceId, true);
        TypedValue background = new TypedValue();
        Drawable backgrounddrawable = null;
        if (dstTheme.resolveAttribute(UiUtils.isApiBelow(Build.VERSION_CODES.HONEYCOMB) ? R.attr.background : android.R.attr.background, background, false)) {
            // Integer types cover color values and a reference names a drawable resource; any
            // other type, or an unresolved attribute, returns null.
            if (background.type >= TypedValue.TYPE_FIRST_INT && background.type <= TypedValue.TYPE_LAST_INT) {
                // background is color
                backgrounddrawable = new ColorDrawable(background.data);
            } else if (background.type == TypedValue.TYPE_REFERENCE) {
                // background is image
                backgrounddrawable = context.getResources().getDrawable(background.data);
            }
        }
        return backgrounddrawable;
    }

	public static void setActionBarBackground(ActionBarCompat actionBar, Drawable drawable) {
		if (actionBar == null) 
			return;
		actionBar.setBackgroundDrawable(drawable);
	}

	public static int getActionBarSize(Context context) {
		TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
		// getDimension gives pixels, truncated by the cast, e.g. 56.7 becomes 56; a missing
		// attribute gives 0.
		int actionBarHeight = (int) styledAttrs.getDimension(0, 0);
		styledAttrs.recycle();
		return actionBarHeight;
	}
	
	//
	// TITLE
	//
	
	public static TextView getTitleView(Toolbar toolbar) {
		TextView mTitleView = null;
		if (toolbar != null) {
			try {
				// getDeclaredField searches only the runtime class, so on a Toolbar subclass the
				// field is not found and null is returned.
				Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
				f.setAccessible(true);
				mTitleView = (TextView) f.get(toolbar);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} 
		return mTitleView;
	}
	
	/**
	 * Unlike getTitleView there is no null check; a null toolbar throws NullPointerException,
	 * which neither catch handles.
	 */
	public static TextView getSubtitleView(Toolbar toolbar) {
		TextView mSubtitleView = null;
		try {
			Field f = toolbar.getClass().getDeclaredField("mSubtitleTextView");
			f.setAccessible(true);
			mSubtitleView = (TextView) f.get(toolbar);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return mSubtitleView;
	}
	
	public static CharSequence createBadgedText(Context context, CharSequence title, int resId, 
			Typeface font) {
		// With a null font the title is returned unchanged and any resId is ignored.
		if (font == null || title == null) {
			return title;
		} else {
			try {
				
				// On that one manufacturer at API 16 the plain title is returned with no spans.
				if (Build.MANUFACTURER != null 
				 && Build.MANUFACTURER.equalsIgnoreCase("LGE")
				 && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
					return title;
				}
				
				ImageSpan spanBadge = null;
				if (resId > 0) {
					Drawable badge = context.getResources().getDrawable(resId);
					int imageSize  = context.getResources().getDimensionPixelSize(R.dimen.fragment_actionbar_badge_subtitle_size);
					badge.setBounds(0, 0, imageSize, imageSize);
					spanBadge = new ImageSpan(badge, ImageSpan.ALIGN_BASELINE);
					// Three spaces make room for the badge, and the image span covers index 0
					// only. For "Hits" the text becomes "   Hits", the font spans 0 to 7 and the
					// badge replaces the first space.
					title = "   " + title; // placeholder
				}
					
				SpannableString s = new SpannableString(title);
				TypefaceSpan spanFont = new TypefaceSpan(font);
				s.setSpan(spanFont, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				if (spanBadge != null) {
					s.setSpan(spanBadge, 0, 1, 
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				return s;
				
			} catch (Exception e) {
				e.printStackTrace();
				// If the failure comes after the prefix was added, the returned title keeps the
				// three leading spaces.
				return title;
			}
		}
	}
	
	/**
	 * Any failure, including a null toolbar or a missing field, is printed and the text size stays
	 * as it was.
	 */
	private static void setTextViewSize(Toolbar toolbar, String textViewId, float size) {
		try {
			Field f = toolbar.getClass().getDeclaredField(textViewId);
			f.setAccessible(true);
			TextView textView = (TextView) f.get(toolbar);
			UiUtils.scaleTextSize(textView, size);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    //
    // Title
    //

	public static void setTitleRes(AppCompatActivity activity, int resource) {
		// Negative ids are rejected, while 0 still reaches getString.
		if (activity == null || resource < 0) 
			return;
		setTitle(activity, activity.getString(resource));
	}

	public static void setTitle(AppCompatActivity activity, CharSequence title) {
		setTitle(activity, title, null);
	}

	public static void setTitle(AppCompatActivity activity, CharSequence title, Typeface font) {
		setTitleWithBadge(activity, title, -1, font);
	}
	

	public static void setTitleWithBadge(AppCompatActivity activity, CharSequence title, int resId, 
			Typeface font) {
		if (activity == null || title == null) 
			return;
		CharSequence text = createBadgedText(activity, title, resId, font);
		if (activity.getSupportActionBar() != null) 
			activity.getSupportActionBar().setTitle(text);
	}
	
	public static void setTitleTextSize(MxmBaseActivity activity, float size) {
		if (activity == null) 
			return;
		
		// A null toolbar from getMXMActionBar is absorbed by the catch in setTextViewSize.
		Toolbar toolbar = activity.getMXMActionBar();
		
		setTextViewSize(toolbar, "mTitleTextView", size);
	}

    //
    // Subtitle
    //
	
	public static void setSubtitle(AppCompatActivity activity, CharSequence subtitle) {
		setSubtitle(activity, subtitle, null);
	}
	
	public static void setSubtitle(AppCompatActivity activity, CharSequence subtitle, Typeface font) {
		setSubtitleWithBadge(activity, subtitle, -1, font);
	}

	public static void setSubtitleWithBadge(AppCompatActivity activity, CharSequence subtitle, int resId, 
			Typeface font) {
		if (subtitle == null || activity == null) 
			return;	
		CharSequence text = createBadgedText(activity, subtitle, resId, font);
		if (activity.getSupportActionBar() != null) 
			activity.getSupportActionBar().setSubtitle(text);
	}
	
	public static void setSubtitleTextSize(MxmBaseActivity activity, float size) {
		if (activity == null) 
			return;
		
		Toolbar toolbar = activity.getMXMActionBar();
		setTextViewSize(toolbar, "mSubtitleTextView", size);
	}
	
	//
	// Navigation
	//

	public static ImageView getNavButton(Toolbar toolbar) {
		if (toolbar == null) 
			return null;
		
		try {
			Field f = toolbar.getClass().getDeclaredField("mNavButtonView");
			f.setAccessible(true);
			// The field is cast to ImageButton and returned as its ImageView supertype.
			ImageButton imgBtn = (ImageButton) f.get(toolbar);
			return imgBtn;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	public static void setNavigationIcon(Toolbar toolbar, Drawable drawable) {
		if (toolbar == null) 
			return;
		try {
			// Exceptions from setNavigationIcon are logged at debug level instead of being thrown.
			toolbar.setNavigationIcon(drawable);
		}
		catch (Exception ex) {
			AppLogger.debugWithThrowable("MXMActivity", ex.getMessage(), ex);
		}
	}
}
