/*
 * Draws a filled circle sized to the smaller side of its bounds, with an optional ring along its
 * edge and upper-cased text centred in it. The Builder collects the colours, border width, text
 * and text scale, and converts the dp border to pixels using the display density from its context.
 * build copies everything into final fields and three paints, which draw reuses on every call.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * A user's initials on a circle of the user's colour: the placeholder and error image of avatars.
 * Built with {@link #builder(Context)}; the setters come under the several names the screens use.
 * Border width is in dp.
 */
public class LetterAvatarDrawable extends android.graphics.drawable.Drawable {
    private static final float DEFAULT_TEXT_SCALE = 0.5f;

    private final String letters;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textScale;
    private final float borderWidthPx;
    private final Rect textBounds = new Rect();

    private LetterAvatarDrawable(Builder builder) {
        // A null text becomes empty, which draw treats as nothing to write.
        this.letters = builder.letters == null ? "" : builder.letters.toUpperCase();
        this.textScale = builder.textScale;
        // The density comes from the builder's context, so a 2dp border at density 3 is 6px.
        this.borderWidthPx = builder.borderWidth * builder.density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(builder.color);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(builder.borderColor);
        borderPaint.setStrokeWidth(borderWidthPx);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Using the smaller side keeps the circle whole in non-square bounds; empty bounds draw
        // nothing.
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float radius = size / 2f;
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (borderWidthPx > 0) {
            // A stroke is centred on its path, so the radius is pulled in by half the width to
            // keep the ring inside the fill. For example, radius 48 with border 6 is drawn at 45
            // and covers 42 to 48.
            canvas.drawCircle(cx, cy, radius - borderWidthPx / 2f, borderPaint);
        }
        if (!TextUtils.isEmpty(letters)) {
            // The text size scales with the circle: a 96px circle at the default 0.5 gives 48px
            // text.
            textPaint.setTextSize(size * textScale);
            textPaint.getTextBounds(letters, 0, letters.length(), textBounds);
            // The text bounds are relative to the baseline, so cy + height/2 - bottom puts the
            // glyphs' vertical middle on cy. With top -34 and bottom 0, the baseline lands at cy +
            // 17.
            canvas.drawText(letters, cx, cy + textBounds.height() / 2f - textBounds.bottom, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Pixels outside the circle stay transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The defaults give a gray circle with white text and no ring, because a zero border width
     * makes draw skip the ring.
     */
    public static class Builder {
        private final float density;
        private String letters;
        private int color = Color.GRAY;
        private int textColor = Color.WHITE;
        private int borderColor = Color.WHITE;
        private float borderWidth = 0f;
        private float textScale = DEFAULT_TEXT_SCALE;

        Builder(Context context) {
            this.density = context.getResources().getDisplayMetrics().density;
        }

        public Builder letters(String letters) {
            this.letters = letters;
            return this;
        }

        /**
         * This and the other alias names each delegate to one base setter per property, so names
         * can be mixed freely and the last call wins.
         */
        public Builder setLetters(String letters) {
            return letters(letters);
        }

        public Builder withLetters(String letters) {
            return letters(letters);
        }

        public Builder setInitials(String letters) {
            return letters(letters);
        }

        public Builder setText(String letters) {
            return letters(letters);
        }

        /** The text the avatar shows (callers pass the user's initials under this name too). */
        public Builder withInitials(String letters) {
            return letters(letters);
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder setColor(int color) {
            return color(color);
        }

        public Builder withColor(int color) {
            return color(color);
        }

        public Builder backgroundColor(int color) {
            return color(color);
        }

        public Builder setBackgroundColor(int color) {
            return color(color);
        }

        public Builder withBackgroundColor(int color) {
            return color(color);
        }

        public Builder borderWidth(float widthDp) {
            this.borderWidth = widthDp;
            return this;
        }

        public Builder setBorderWidth(float widthDp) {
            return borderWidth(widthDp);
        }

        public Builder withBorderWidth(float widthDp) {
            return borderWidth(widthDp);
        }

        public Builder setBorderColor(int color) {
            this.borderColor = color;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder withTextColor(int color) {
            return textColor(color);
        }

        /** Text height as a share of the avatar's diameter (0.5 by default). */
        public Builder textScale(float scale) {
            this.textScale = scale;
            return this;
        }

        public Builder withTextScale(float scale) {
            return textScale(scale);
        }

        public Builder withFontScale(float scale) {
            return textScale(scale);
        }

        /**
         * Values are copied at build time, so changing the builder afterwards leaves drawables
         * already built unchanged.
         */
        public LetterAvatarDrawable build() {
            return new LetterAvatarDrawable(this);
        }
    }
}
