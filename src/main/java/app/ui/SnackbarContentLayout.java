/*
 * Lays out a snackbar's message and optional action button. It caps the width and, during
 * measurement, chooses between side-by-side and stacked layouts. Style attributes give a maximum
 * width and a maximum inline action width, and the child views are looked up after inflation.
 * onMeasure measures, clamps, then adjusts orientation and message padding, measuring again only
 * when something changed. The animate methods fade the message in or out, and the action too when
 * it is visible.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.R;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SnackbarContentLayout extends LinearLayout implements BaseTransientBottomBar.ContentViewCallback {

  private TextView messageView;
  private Button actionView;

  private int maxWidth;
  private int maxInlineActionWidth;

  public SnackbarContentLayout(Context context) {
    this(context, null);
  }

  public SnackbarContentLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    final TypedArray attributes =
        context.obtainStyledAttributes(attrs, R.styleable.SnackbarLayout);
    // Both limits default to -1 when the attribute is absent, which the positive checks in
    // onMeasure treat as no limit.
    maxWidth =
        attributes.getDimensionPixelSize(R.styleable.SnackbarLayout_android_maxWidth, -1);
    maxInlineActionWidth = attributes
        .getDimensionPixelSize(R.styleable.SnackbarLayout_maxActionInlineWidth,
            -1);
    attributes.recycle();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // onMeasure and the animations rely on both views being found here, so inflation must finish
    // before they run.
    messageView = (TextView) findViewById(R.id.snackbar_text);
    actionView = (Button) findViewById(R.id.snackbar_action);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (maxWidth > 0) {
      final int measuredWidth = getMeasuredWidth();
      final int widthMeasureSpecExact = MeasureSpec
          .makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
      // Only a measurement wider than the cap is redone at exactly maxWidth, and that exact spec
      // is kept for any later pass in this call.
      if (measuredWidth > maxWidth) {
        widthMeasureSpec = widthMeasureSpecExact;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }

    final int multiLineVPadding = getResources()
        .getDimensionPixelSize(R.dimen.design_snackbar_padding_vertical_2lines);
    final int singleLineVPadding = getResources()
        .getDimensionPixelSize(R.dimen.design_snackbar_padding_vertical);
    // The message layout comes from the pass above, so the line count reflects the clamped width.
    final boolean isMultiLine = messageView.getLayout().getLineCount() > 1;

    boolean remeasure = false;
    // A multi-line message with an action wider than the inline limit stacks vertically. For
    // example, with paddings of 24 and 14 the message gets a top of 24 and a bottom of 10.
    // Otherwise the row stays horizontal with the same padding above and below.
    if (isMultiLine && maxInlineActionWidth > 0
        && actionView.getMeasuredWidth() > maxInlineActionWidth) {
      if (updateViews(LinearLayout.VERTICAL, multiLineVPadding,
          multiLineVPadding - singleLineVPadding)) {
        remeasure = true;
      }
    } else {
      final int messagePadding = isMultiLine ? multiLineVPadding : singleLineVPadding;
      if (updateViews(LinearLayout.HORIZONTAL, messagePadding, messagePadding)) {
        remeasure = true;
      }
    }

    if (remeasure) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Returns true if the orientation or the message padding changed, which tells onMeasure that
   * another pass is needed. Unchanged values cause no setter calls.
   */
  private boolean updateViews(int newOrientation, int newMessagePadTop, int newMessagePadBottom) {
    boolean changed = false;

    if (newOrientation != getOrientation()) {
      setOrientation(newOrientation);
      changed = true;
    }
    if (messageView.getPaddingTop() != newMessagePadTop
        || messageView.getPaddingBottom() != newMessagePadBottom) {
      setViewPadding(messageView, newMessagePadTop, newMessagePadBottom);
      changed = true;
    }

    return changed;
  }

  private static void setViewPadding(View view, int newPaddingTop,
      int newPaddingBottom) {
    // Keeps start and end padding for views using relative padding, and left and right otherwise,
    // replacing only top and bottom.
    if (ViewCompat.isPaddingRelative(view)) {
      ViewCompat.setPaddingRelative(view, ViewCompat.getPaddingStart(view),
          newPaddingTop, ViewCompat.getPaddingEnd(view), newPaddingBottom);
    } else {
      view.setPadding(view.getPaddingLeft(), newPaddingTop, view.getPaddingRight(),
          newPaddingBottom);
    }
  }

  @Override
  public void animateContentIn(int delay, int duration) {
    messageView.setAlpha(0f);
    messageView.animate()
        .alpha(1f)
        .setDuration(duration)
        .setStartDelay(delay)
        .start();

    if (actionView.getVisibility() == VISIBLE) {
      actionView.setAlpha(0f);
      actionView.animate()
          .alpha(1f)
          .setDuration(duration)
          .setStartDelay(delay)
          .start();
    }
  }

  @Override
  public void animateContentOut(int delay, int duration) {
    messageView.setAlpha(1f);
    messageView.animate()
        .alpha(0f)
        .setDuration(duration)
        .setStartDelay(delay)
        .start();

    if (actionView.getVisibility() == VISIBLE) {
      actionView.setAlpha(1f);
      actionView.animate()
          .alpha(0f)
          .setDuration(duration)
          .setStartDelay(delay)
          .start();
    }
  }
}
