/*
 * Shrinks the text of a TextView until it fits the view's padded box, starting from a desired size
 * held in pixels. Text changes and size changes set needsResize. Text changes also reset the size
 * to the desired one. onLayout, setText and setDesideredTextSize then call resizeTextTo. It
 * binary-searches for a size whose layout stays under 80% of the box height. With word wrapping
 * on, it then steps down further while any word splits across lines. The chosen size is applied in
 * pixels along with the stored line spacing. needsResize is cleared only after a real resize.
 */
package app.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * {@link TextView} that shrinks its text to fit the bounds of the view.
 */
public class AutoSizeTextView extends TextView {
    /**
     * Fraction of the available height the laid-out text may reach. It is static, so every
     * instance shares it.
     */
    private static float FILL_RATIO = 0.8f;

    /**
     * Set by text or size changes and read by onLayout. It is cleared only once resizeTextTo gets
     * past its guards.
     */
    private boolean needsResize = false;
    private float currentTextSize = 0f;
    private float minTextSize = 5f;
    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;
    private boolean wordsWrap = true;
    /**
     * Upper bound of the search, in pixels. The constructor takes it from getTextSize, which
     * reports pixels. A value of zero disables resizing.
     */
    private float desiredTextSize;

    public AutoSizeTextView(Context context) {
        this(context, null);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Captures the spacing from XML attributes so applyTextSize can reapply it after changing
        // the size.
        lineSpacingMultiplier = getLineSpacingMultiplier();
        lineSpacingExtra = getLineSpacingExtra();

        desiredTextSize = this.getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Going back to the desired size first lets a shorter text grow again instead of staying
        // at the last shrunken size.
        needsResize = true;
        resetTextSize();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Resizes against the current width and height. Before the first layout these are zero, so
        // resizeTextTo returns at once and onLayout does the work.
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only flags a resize, and only when a dimension actually changed; the following layout
        // pass does the work.
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    public void setDesideredTextSize(float desiredTextSize){
        this.desiredTextSize = desiredTextSize;
        // Resetting first makes the search start from the new size rather than from the one last
        // applied.
        resetTextSize();
        resizeText();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        // Remembered so that the trial StaticLayouts and applyTextSize use the same spacing the
        // view draws with.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    /**
     * Sets the max text size for this view and requests a new layout
     *
     * @param size
     *            The max text size
     */
    public void setMaxTextSize(float size) {
        // Unlike setDesideredTextSize, this defers the resize to the next layout.
        desiredTextSize = size;
        needsResize = true;
        requestLayout();
        invalidate();
    }

    /**
     * Sets the minimum text size for this view
     *
     * @param minTextSize
     *            The minimum size to use for this view
     */
    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        needsResize = true;
        requestLayout();
        invalidate();
    }

    public boolean isWordsWrap() {
        return wordsWrap;
    }

    public void setWordsWrap(boolean wordsWrap) {
        // Takes effect at the next resize; nothing is re-laid out here.
        this.wordsWrap = wordsWrap;
    }

    public void resetTextSize() {
        // A non-positive desired size leaves the current size untouched.
        if (desiredTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
            currentTextSize = desiredTextSize;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // changed covers a new position or size; needsResize covers text and limit changes that
        // did not move the view.
        if (changed || needsResize) {
            // The limits are the inner box: the bounds less the padding on each side.
            int widthLimit = (right - left) - this.getPaddingLeft()
                    - this.getPaddingRight();
            int heightLimit = (bottom - top) - this.getPaddingBottom()
                    - this.getPaddingTop();
            resizeTextTo(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Resize the text size with default width and height
     */
    public void resizeText() {
        int widthLimit = (getWidth() - this.getPaddingLeft() - this
                .getPaddingRight());
        int heightLimit = (getHeight() - this.getPaddingBottom() - this
                .getPaddingTop());
        resizeTextTo(widthLimit, heightLimit);
    }

    /**
     * Resize the text size with specified width and height
     */
    public void resizeTextTo(int width, int height) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no
        // text or if the desired text size has not been initialized
        if (text == null || text.length() == 0 || height <= 0 || width <= 0
                || desiredTextSize == 0) {
            return;
        }
        float optimalTextSize = findFittingTextSize(width, height, text);

        applyTextSize(optimalTextSize);
        // This is skipped when a guard returns early, so the next layout tries again.
        needsResize = false;
    }

    private void applyTextSize(float optimalTextSize) {
        // Applied in pixels, because every size in this class comes from getTextSize or from
        // layout measurements.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize);
        setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
    }

    /**
     * Outcome of one trial layout: its pixel height, and whether some word was split over two
     * lines.
     */
    class FitResult {
        boolean hasWrapOverflow;
        int height;

        public FitResult(int height, boolean hasWrapOverflow) {
            this.hasWrapOverflow = hasWrapOverflow;
            this.height = height;
        }
    }

    // Binary search for the largest text size whose layout stays below the target height
    private float findFittingTextSize(int width, int height, CharSequence text) {
        try {
            // Every word gets a trailing marker character
            String textAdjusted = text.toString().replace(" ", "# ") + "#";
            // With a 500 px box this is 400 px; the search only accepts layouts strictly below it.
            int targetHeight = (int) (height * FILL_RATIO);

            // Works on a copy of the view's paint, so trial sizes do not change the size the view
            // draws with.
            TextPaint tp = new TextPaint(getPaint());
            float textSize = desiredTextSize;
            float high = textSize;
            float low = 1;
            int iteration = 0;

            long startT = System.currentTimeMillis();

            FitResult result = null;
            // Each round narrows [low, high]. From a desired size of 40, the first trial is 40
            // itself. If that is too tall, high stays 40 and the next trial is 20.5; if 20.5 fits,
            // low becomes 20.5 and the next trial is 30.25, until the gap is 1 px or less.
            while ((high - low) > 1.0f) {
                iteration++;
                result = buildLayout(textAdjusted, tp, width, textSize);

                if (result.height >= targetHeight) {
                    high = textSize;
                } else {
                    low = textSize;
                }

                // Reached when the desired size fits on the first trial, since low then equals
                // high.
                if (low == high)
                    break;

                textSize = (high + low) / 2.0f;
            }

            // result is null only when the loop never ran, that is, when the desired size is 2 or
            // less. Otherwise low, the last size that fit, is measured again so the wrap check
            // uses its layout.
            if (result != null) {
                textSize = low;
                result = buildLayout(textAdjusted, tp, width, textSize);
            }

            if (isWordsWrap()) {
                // Steps down 2 px at a time until no word is split or the minimum is reached. The
                // return below raises the result to minTextSize, so it never ends smaller.
                while (result != null && result.hasWrapOverflow && textSize > minTextSize) {
                    textSize -= 2f;
                    result = buildLayout(textAdjusted, tp,
                            width, textSize);
                    iteration++;
                }
            }

            Log.d("AutoAdjustTextView", "Updated in "
                    + (System.currentTimeMillis() - startT) + " ms. ("+iteration+" iterations.)");
            return Math.max(textSize, minTextSize);
        } catch (Exception ex) {
            ex.printStackTrace();
            return desiredTextSize;
        }
    }

    private FitResult buildLayout(CharSequence textAdjusted, TextPaint tp,
                                  int width, float textSize) {
        // Changes the shared trial paint, so the layout below measures at exactly this size.
        tp.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(textAdjusted, tp, width,
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineSpacingExtra, true);
        boolean fitWordSize = false;

        if (isWordsWrap()) {
            // Checks whether any word is broken across two lines
            int miniLine = -1;
            boolean isWord = false;
            // Scans the text word by word. A run of non-whitespace starts at its first character,
            // whose line is recorded. The run ends at whitespace or at the final character. If
            // that end sits on a different line, the word was broken and the scan stops. Because
            // the appended marker is the final character, the last word is still checked.
            for (int i = 0; i < textAdjusted.length() && !fitWordSize; i++) {
                boolean isLastChar = (i == textAdjusted.length() - 1);

                if (!Character.isWhitespace(textAdjusted.charAt(i))
                        && !isLastChar) {
                    if (!isWord) {
                        miniLine = layout.getLineForOffset(i);
                        isWord = true;
                    }
                } else {
                    if (isWord) {
                        fitWordSize = layout
                                .getLineForOffset(i) != miniLine;
                    }
                    isWord = false;
                }
            }
        }
        return new FitResult(layout.getHeight(), fitWordSize);
    }
}
