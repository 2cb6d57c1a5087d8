/*
 * Premium offer view for settings with its own layout, always returning the same description and
 * CTA text resources.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

public class PremiumSettingsView extends PremiumOfferView {

  public PremiumSettingsView(Context context) {
    super(context);
  }

  public PremiumSettingsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PremiumSettingsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.view_get_premium_settings;
  }

  @Override
  protected int getDescriptionResId(int numberLocked) {
    // numberLocked is ignored, so the text is the same whatever the count.
    return R.string.get_premium_settings_desc;
  }

  @Override
  protected int getCtaTextResId(int numberLocked) {
    return R.string.get_premium_lyrics_cta;
  }
}
