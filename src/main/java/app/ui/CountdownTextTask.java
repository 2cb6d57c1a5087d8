/*
 * Renders one frame of a countdown label as a Runnable. The two views are held weakly; run()
 * either shows the empty state when count is zero, or formats count into the label and optionally
 * dims the text around the number. It then calls the subclass hooks onPrepare, shouldSkip,
 * isHighlighted, onUpdated and onCountZero, in that fixed order within each branch.
 */
package app.ui;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public abstract class CountdownTextTask implements Runnable {
  /**
   * Weak so that a pending task does not keep the views alive; get() may return null once they are
   * collected, and the resulting exception is absorbed by the outer catch in run().
   */
  protected WeakReference<TextView> textView;
  protected WeakReference<ImageView> imageView;
  protected int count;
  protected int textResId;
  protected int emptyTextResId;
  /**
   * Compared only against View.VISIBLE: any other value, including GONE, leaves the image
   * INVISIBLE while counting.
   */
  protected int imageVisibility;
  protected boolean highlightEnabled;
  protected boolean clearFirst;
  
  public CountdownTextTask(int count, TextView textView, ImageView imageView, int textResId, int emptyTextResId,
                    int imageVisibility, boolean clearFirst, boolean highlight) {
    this.count = count;
    this.textResId = textResId;
    this.textView = new WeakReference<>(textView);
    this.imageView = new WeakReference<>(imageView);
    this.emptyTextResId = emptyTextResId;
    this.clearFirst = clearFirst;
    this.highlightEnabled = highlight;
    this.imageVisibility = imageVisibility;
  }
  
  @Override
  public void run() {
    try {
      TextView text = textView.get();
      ImageView image = imageView.get();
  
      if (count == 0) {
        // A non-positive resource id means there is no empty text, so the label is hidden instead.
        if (emptyTextResId > 0) {
          text.setText(text.getResources().getString(emptyTextResId));
          text.setEnabled(true);
          text.setAlpha(1f);
          text.setVisibility(View.VISIBLE);
        } else {
          text.setVisibility(View.GONE);
        }
  
        image.setVisibility(View.VISIBLE);
        onCountZero();
      } else {
        // reset view before updating it
        if(clearFirst) {
          // Runs before shouldSkip, so the reset still happens when this frame is then skipped.
          onPrepare();
        }
    
        // check if we should skip computation
        if(shouldSkip()) {
          return;
        }
    
        // make label visible
        text.setVisibility(View.VISIBLE);
  
        if(imageVisibility == View.VISIBLE) {
          image.setVisibility(View.VISIBLE);
        } else {
          image.setVisibility(View.INVISIBLE);
        }
        
        text.setEnabled(false);
    
        // compute styled string
        SpannableStringBuilder span = new SpannableStringBuilder();
    
        try {
          // textResId may be a plain string or a plurals resource; getString fails on a plurals
          // id, so the catch falls back to getQuantityString with count as both the quantity and
          // the format argument.
          String format = String.format(text.getResources().getString(textResId), count);
          span.append(format);
        } catch (Exception e) {
          span.append(text.getResources().getQuantityString(textResId, count, count));
        }
    
        // check if highlight number is enabled
        if (isHighlighted()) {
          try {
            String num = "" + count;
            int numLength = num.length();
            String spanString = span.toString();
            // For count 5 and the text "Starts in 5 s", numIndex is 10 and the length is 1, so the
            // spans cover 0..10 and 11..13. If the number is absent, indexOf gives -1, setSpan
            // throws and the catch dims the whole label instead.
            int numIndex = spanString.indexOf(num);
    
            int color = text.getCurrentTextColor();
            // Keeps the current RGB with alpha 175 of 255, so the surrounding words show at about
            // 69% opacity while the number keeps the full text colour.
            int normalColor = Color.argb(175,Color.red(color),Color.green(color),Color.blue(color));
        
            ForegroundColorSpan normalSpan = new ForegroundColorSpan(normalColor);
            ForegroundColorSpan emphasisedSpan = new ForegroundColorSpan(normalColor);
        
            span.setSpan(normalSpan, 0, numIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(emphasisedSpan, numIndex + numLength, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          } catch (Exception e) {
            e.printStackTrace();
            text.setAlpha(.8f);
          }
        } else {
          text.setAlpha(.8f);
        }
    
        text.setText(span);
        
        onUpdated();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public abstract void onPrepare();
  public abstract boolean shouldSkip();
  public abstract boolean isHighlighted();
  public abstract void onUpdated();
  public abstract void onCountZero();
  
  public int getCount() {
    return count;
  }
}
