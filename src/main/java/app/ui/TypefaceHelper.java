/*
 * Applies typefaces loaded from bundled font assets to TextViews: to one view, to every TextView
 * in a view tree, or to a view whose font is picked by an integer styled attribute. The tree walk
 * and the attribute mapping both end in applyTypeface or applyTypefaceWithBold. Those in turn get
 * the font from FontAsset.getTypeface, which keeps each loaded Typeface in its enum constant for
 * later calls.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Utility to apply typography styles to Text Views
 *
 */
public class TypefaceHelper {
    
    /**
     * Tag for the error logged when a font asset fails to load.
     */
    private static final String TAG = TypefaceHelper.class.getSimpleName();

    /**
     * apply a font as text view style
     */
    public static boolean applyTypeface(TextView textView, FontAsset renderAs) {
        // Passes false, which leaves the paint's fake-bold flag untouched rather than clearing it.
        return applyTypefaceWithBold(textView, renderAs, false);
    }

    public static boolean applyTypefaceWithBold(TextView textView, FontAsset renderAs, boolean isBold) {
        if (textView != null) {
            // renderAs must not be null; getTypeface returns null when the asset fails to load,
            // and that null is still handed to the view.
            Typeface typeface = renderAs.getTypeface(textView.getContext());
            textView.setTypeface(typeface);

            // The flag is only ever set here, never reset, so a reused view that was made bold
            // stays bold.
            if (isBold)
                textView.getPaint().setFakeBoldText(true);

            // True means only that the view was non-null, not that the font loaded.
            return true;
        }

        return false;
    }

    /**
     * Apply the font to text views recursively with exceptions
     */
    public static void applyTypefaceToViews(View v, FontAsset f) {
        applyTypefaceToViewsExcluding(v, f, null);
    }

    /**
     * A null excludeIds means nothing is excluded; views without an id are always styled.
     */
    public static void applyTypefaceToViewsExcluding(View v, FontAsset f, int[] excludeIds) {
        if (f == null)
            return;
        // Only leaves are styled: a ViewGroup just recurses into each child with the same
        // exclusions.
        if (v instanceof ViewGroup) {
            int childCount = ((ViewGroup)v).getChildCount();

            for (int i = 0; i < childCount; i++)
                applyTypefaceToViewsExcluding(((ViewGroup)v).getChildAt(i), f, excludeIds);
        } else if (v instanceof TextView && (excludeIds == null || v.getId() == View.NO_ID))
            applyTypeface((TextView)v, f);
        else if (v instanceof TextView) {
            TextView tv = (TextView)v;
            boolean excluded = false;
            // Linear scan of the ids; for example, ids {a, b} and a view with id b leave that view
            // unchanged.
            for (int i = 0; i < excludeIds.length; i++) {
                if (tv.getId() == excludeIds[i])
                    excluded = true;
            }

            if (!excluded)
                applyTypeface(tv, f);
        }
    }

    /**
     * apply custom font style according to the font family custom attribute
     */
    public static void applyTypefaceFromAttributes(TextView textView, int[] attrs, int fontFamilyAttrID, AttributeSet attributeSet) {
        if (textView == null || textView.getContext() == null)
            return;

        // Default style attribute and resource are both 0, so the value comes from the XML
        // attributes and the theme; the array is recycled in finally.
        TypedArray a = textView.getContext().getTheme().obtainStyledAttributes(attributeSet, attrs, 0, 0);

        try {
            // An absent attribute yields -1, which falls to the default case and leaves the view
            // unchanged.
            int ff = a.getInt(fontFamilyAttrID, -1);

            switch (ff) {
                case 0:
                    applyTypeface(textView, FontAsset.ROBOTO_LIGHT);
                    break;
                case 1:
                    applyTypeface(textView, FontAsset.ROBOTO_REGULAR);
                    break;
                case 2:
                    applyTypeface(textView, FontAsset.ROBOTO_MEDIUM);
                    break;
                case 3:
                    // Value 3 is the medium font plus fake bold; 7 does the same with the bold
                    // font.
                    applyTypefaceWithBold(textView, FontAsset.ROBOTO_MEDIUM, true);
                    break;
                case 4:
                    applyTypeface(textView, FontAsset.GORDITA_REGULAR);
                    break;
                case 5:
                    applyTypeface(textView, FontAsset.GORDITA_MEDIUM);
                    break;
                case 6:
                    applyTypeface(textView, FontAsset.GORDITA_BOLD);
                    break;
                case 7:
                    applyTypefaceWithBold(textView, FontAsset.GORDITA_BOLD, true);
                    break;
                default:
                    break;
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * the font assets selectable by the custom view attribute
     * 
     */
    public enum FontAsset {
        ROBOTO_LIGHT("Roboto-Light.ttf"),
        ROBOTO_REGULAR("Roboto-Regular.ttf"),
        ROBOTO_MEDIUM("Roboto-Medium.ttf"),
        GORDITA_REGULAR("Gordita-Regular.otf"),
        GORDITA_MEDIUM("Gordita-Medium.otf"),
        GORDITA_BOLD("Gordita-Bold.otf");

        public String assetsPath;
        private Typeface typeface;

        private FontAsset(String assetsPath) {
            this.assetsPath = assetsPath;
        }

        public Typeface getTypeface(Context context) {
            try {
                // Cached only after a successful load, so a failed load is tried again on the next
                // call.
                if (typeface == null)
                    typeface = Typeface.createFromAsset(context.getAssets(), assetsPath);
                return typeface;
            } catch (Exception e) {
                // Any load failure, such as a missing asset, is logged and null is returned.
                AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
            }

            return null;
        }
    }
}
