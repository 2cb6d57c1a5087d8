/*
 * Floating section label placed beside a FastScrollRecyclerView in the same parent; on attach it
 * keeps that sibling's scroll handle and scroll bar. setProgress then places the label vertically
 * from the bar's top and bottom, the handle height and the progress.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SectionHeaderView extends SectionBaseView<String> {

  private View stickyView;
  private View nextSectionView;

  public SectionHeaderView(Context context) {
    super(context);
  }

  public SectionHeaderView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SectionHeaderView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (getParent() != null && getParent() instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup) getParent();
      // If several such siblings exist, the last one found wins.
      for (int i = 0; i < parent.getChildCount(); i++) {
        if (parent.getChildAt(i) instanceof FastScrollRecyclerView) {
          FastScrollRecyclerView rv = (FastScrollRecyclerView) parent.getChildAt(i);
          stickyView = rv.getScrollHandle();
          nextSectionView = rv.getScrollBar();
        }
      }
    }
  }

  public float getNextSectionY() {
    return nextSectionView == null ? 0 : nextSectionView.getY();
  }

  public float getNextSectionBottom() {
    return nextSectionView == null ? 0 : (nextSectionView.getY() + nextSectionView.getHeight());
  }

  @Override
  public void setSection(String section) {
    this.setTitleText(section);
  }

  @Override public void setProgress(float progress) {
    int stickyHeight = stickyView == null ? this.getHeight() : stickyView.getHeight();
    float mSectionStart = getNextSectionY();
    float mBumpOffset = (getNextSectionBottom() - stickyHeight - mSectionStart) * progress;
    // With the bar at y 100 and height 400, handle and label both 40 high, and progress 0.5:
    // offset (500-40-100)*0.5 = 180, y = 180+100-40+20 = 260; negative results clamp to 0.
    float y = mBumpOffset + mSectionStart - getHeight() + (stickyHeight * 0.5f);
    this.setTranslationY(Math.max(y, 0));
  }
}
