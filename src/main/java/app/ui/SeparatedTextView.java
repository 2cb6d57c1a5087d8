/*
 * A TextView that trims its font padding by setting negative top and bottom padding scaled to the
 * text size, with a configurable right padding. Each constructor leads to the three-argument one.
 * That one loads the separator strings before the first padding pass, because that pass compares
 * the text against them.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class SeparatedTextView extends TextView {

  private static final Typeface sansSerifBold = Typeface.create("san-serif", Typeface.BOLD);
  private int rightPadding = 0;
  private String numberSeparator = "";
  private String timeSeparator = "";

  public SeparatedTextView(Context context) {
    this(context, null);

  }

  public SeparatedTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);

  }

  public SeparatedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadSeparators();
    setIncludeFontPadding(false);
    adjustPadding();
  }

  private void loadSeparators() {
    final Resources resources = getResources();
    numberSeparator = resources.getString(R.string.number_picker_seperator);
    timeSeparator = resources.getString(R.string.time_picker_time_seperator);
  }

  public void adjustPadding() {
    // These are fractions of the text size. At size 100 the defaults give top -32 and bottom -25,
    // and a default bold face or the class's bold typeface gives -20 for both.
    float padding = 0.328f;
    float secondaryPadding = 0.25f;
    if (getPaint().getTypeface() != null && getPaint().getTypeface()
        .equals(Typeface.DEFAULT_BOLD)) {
      padding = 0.208f;
      secondaryPadding = padding;
    }
    if (getTypeface() != null && getTypeface().equals(SeparatedTextView.sansSerifBold)) {
      padding = 0.208f;
      secondaryPadding = padding;
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && getText() != null && (getText().toString().equals(numberSeparator)
        || getText().toString().equals(timeSeparator))) {
      // Before API 14, text equal to either separator gets a bottom fraction of 0.233.
      secondaryPadding = 0.233f;
    }

    setPadding(0, (int) (-getTextSize() * padding), rightPadding,
        (int) (-getTextSize() * secondaryPadding));
  }

  public void resetPadding() {
    setPadding(0, (int) (-getTextSize() * 0.208f), rightPadding,
        (int) (-getTextSize() * 0.208f));
  }

  /**
   * Sets the padding to the right of the view in pixels.
   */
  public void setPaddingRight(int padding) {
    // Padding is recomputed at once, so the new right value takes effect.
    rightPadding = padding;
    adjustPadding();

  }
}
