/*
 * Premium offer view with its own layout and a yellow rounded background on the call-to-action
 * view; whether it shows description text or button text depends on how many items are locked.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class PremiumMoreView extends PremiumOfferView {

  public PremiumMoreView(Context context) {
    super(context);
  }

  public PremiumMoreView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PremiumMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void initViews() {
    super.initViews();
    // The same color for normal and pressed, so a press causes no color change.
    final Drawable background = new RoundedButtonDrawable.Builder(getContext())
        .setNormalColor(Color.parseColor("#f3ce1c"))
        .setPressedColor(Color.parseColor("#f3ce1c"))
        .build();
    ImageRoundingUtils.setViewBackground(premiumCtaView, background);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.view_get_premium_more;
  }

  @Override
  protected int getDescriptionResId(int numberLocked) {
    // Exactly one of description and CTA text gets a resource: with numberLocked > 0 only the CTA
    // text, otherwise only the description, and the other returns -1.
    return numberLocked > 0 ? -1 : R.string.get_premium_more_desc;
  }

  @Override
  protected int getCtaTextResId(int numberLocked) {
    return numberLocked > 0 ? R.string.get_premium_lyrics_cta : -1;
  }
}
