/*
 * Span that draws and measures text in a fixed typeface, keeping bold and italic from the paint's
 * previous typeface by faking them when the new one lacks them.
 */
package app.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * An span that set text to the given {@link Typeface}
 *
 */
public class TypefaceSpan extends MetricAffectingSpan {
  private final Typeface baseTypeface;

  public TypefaceSpan(Typeface typeface) {
    this.baseTypeface = typeface;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    applyTypeface(ds);
  }

  @Override
  public void updateMeasureState(TextPaint paint) {
    applyTypeface(paint);
  }

  private void applyTypeface(Paint paint) {
    // Make sure we preserve the bold and italic state.
    final int oldStyle;
    Typeface old = paint.getTypeface();
    oldStyle = old != null ? old.getStyle() : 0;
    // Styles the old typeface had but the new one lacks: a bold italic paint given a plain
    // typeface gets fake bold and a -0.25 skew.
    final int fakeStyle = oldStyle & ~baseTypeface.getStyle();

    if ((fakeStyle & Typeface.BOLD) != 0) {
      paint.setFakeBoldText(true);
    }

    if ((fakeStyle & Typeface.ITALIC) != 0) {
      paint.setTextSkewX(-0.25f);
    }

    paint.setTypeface(baseTypeface);
  }
}
