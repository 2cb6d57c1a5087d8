/*
 * Keeps button-drawable tint for a CompoundButton and applies it to the button's drawable.
 * loadFromAttributes reads the drawable, tint list and tint mode from XML style attributes.
 * setButtonTintList and setButtonTintMode record a value and a flag, then call applyButtonTint,
 * which wraps the current drawable, tints it and sets it back on the button. addButtonWidth
 * corrects a measured width on older platform levels.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.appcompat.R;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Helper class for defining UI state for classes that extends {@link CompoundButton}.
 */
class CompoundButtonHelper {
    /**
     * The has flags record whether a value was set at all, so an explicitly set null list or mode
     * is still applied, while an untouched one leaves the drawable's own tint alone.
     */
    private ColorStateList buttonTintList = null;
    private PorterDuff.Mode buttonTintMode = null;
    private boolean hasTintList = false;
    private boolean hasTintMode = false;

    private final CompoundButton button;

    CompoundButtonHelper(CompoundButton button) {
        this.button = button;
    }

    /**
     * Attributes are resolved from the XML set, then the default style attribute; the trailing 0
     * means no default style resource. A resource id of 0 means no drawable reference, so the
     * drawable is left unchanged.
     */
    void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray attributes = button.getContext().obtainStyledAttributes(attrs,
                R.styleable.CompoundButton, defStyleAttr, 0);
        try {
            if (attributes.hasValue(R.styleable.CompoundButton_android_button)) {
                int resourceId = attributes.getResourceId(R.styleable.CompoundButton_android_button, 0);
                if (resourceId != 0) {
                    button.setButtonDrawable(AppCompatResources.getDrawable(button.getContext(), resourceId));
                }
            }
            if (attributes.hasValue(R.styleable.CompoundButton_buttonTint)) {
                CompoundButtonCompat.setButtonTintList(button,
                        attributes.getColorStateList(R.styleable.CompoundButton_buttonTint));
            }
            if (attributes.hasValue(R.styleable.CompoundButton_buttonTintMode)) {
                CompoundButtonCompat.setButtonTintMode(button,
                        TintModeHelper.parseTintMode(attributes.getInt(R.styleable.CompoundButton_buttonTintMode, -1),
                                null));
            }
        } finally {
            // Recycling in finally returns the TypedArray even if a lookup throws.
            attributes.recycle();
        }
    }

    void setButtonTintList(ColorStateList tint) {
        this.buttonTintList = tint;
        this.hasTintList = true;

        applyButtonTint();
    }

    void setButtonTintMode(PorterDuff.Mode tintMode) {
        this.buttonTintMode = tintMode;
        this.hasTintMode = true;

        applyButtonTint();
    }

    private boolean pendingRefresh;
    /**
     * Alternates on each call: the first call sets pendingRefresh and applies the tint, and the
     * next one only clears the flag. So the tint is applied on calls one, three, five and so on.
     */
    void toggleAndApply() {
        if (pendingRefresh) {

            pendingRefresh = false;
            return;
        }
        pendingRefresh = true;
        applyButtonTint();
    }

    void applyButtonTint() {
        Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(button);

        if (buttonDrawable != null && (hasTintList || hasTintMode)) {
            // Wrapping lets tint work on older platform levels, and mutate keeps the tint from
            // spreading to other drawables that share the same constant state.
            buttonDrawable = DrawableCompat.wrap(buttonDrawable).mutate();

            if (hasTintList) {
                DrawableCompat.setTintList(buttonDrawable, buttonTintList);
            }
            if (hasTintMode) {
                DrawableCompat.setTintMode(buttonDrawable, buttonTintMode);
            }

            // The drawable (or one of its children) may not have been
            // stateful before applying the tint, so let's try again.
            if (buttonDrawable.isStateful()) {
                buttonDrawable.setState(button.getDrawableState());
            }
            button.setButtonDrawable(buttonDrawable);
        }
    }

    /**
     * Below API 17 the drawable's intrinsic width is added; for example, a width of 100 with a 32
     * pixel drawable returns 132. Newer levels and a missing drawable return the width unchanged.
     */
    int addButtonWidth(int width) {
        // Add the button width for pre-JB-MR1
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(button);
            if (buttonDrawable != null) {
                width += buttonDrawable.getIntrinsicWidth();
            }
        }
        return width;
    }
}
