/*
 * Text view that applies a typeface and letter spacing read from layout attributes when it is
 * inflated with an attribute set.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SpacedTextView extends AppCompatTextView {

    /**
     * Built without attributes, the view gets neither the typeface nor the letter spacing.
     */
    public SpacedTextView(Context context) {
        super(context);
    }

    public SpacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public SpacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    public void setTypeface(TypefaceHelper.FontAsset typeface) {
        setTypeface(typeface.getTypeface(getContext()));
    }

    private void applyAttributes(AttributeSet attrs) {
        TypefaceHelper.applyTypefaceFromAttributes(this, R.styleable.MXMTextView, R.styleable.MXMTextView_mxmTypeface, attrs);

        Theme theme = getContext().getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.MXMTextView, 0, 0);
        float letterSpacing = typedArray.getFloat(R.styleable.MXMTextView_mxmLetterSpacing, 0);
        // A spacing of 0, the default when the attribute is absent, leaves the text untouched;
        // before Lollipop the spacing is built into the current text, so text set later through
        // setText is not spaced.
        if (letterSpacing != 0.0f) {
            if (UiUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                setLetterSpacing(letterSpacing);
            } else {
                CharSequence spaceText = UiUtils.applyLetterSpacing(getText(), letterSpacing);
                setText(spaceText);
            }
        }
        typedArray.recycle();
    }
}
