package app.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The text view of the app's layouts (an AppCompat text view, so tints and compat text styles
 * apply).
 */
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the text in one of the app's fonts. */
    public void setTypeface(TypefaceHelper.FontAsset font) {
        TypefaceHelper.applyTypeface(this, font);
    }
}
