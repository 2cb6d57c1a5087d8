/*
 * Abstract promotional card that inflates a layout chosen by the subclass, gives it a rounded,
 * elevated background, and fills optional title, call-to-action, description, offer flag and icon
 * views from one percentage read from PremiumPrompt. Every constructor runs initViews, which calls
 * the subclass hooks, so those hooks run inside the superclass constructor before the subclass's
 * own fields are assigned and must not depend on them.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public abstract class PremiumOfferView extends FrameLayout {
	/**
	 * Stays null when the layout has no get_premium_cta view.
	 */
	protected TextView premiumCtaView;

	public PremiumOfferView(Context context) {
		super(context);
		initViews();
	}

	public PremiumOfferView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public PremiumOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	protected void initViews() {
		LayoutInflater.from(getContext()).inflate(getLayoutResId(), this, true);

		// rounded background
		ImageRoundingUtils.setRoundedBackground(this, ViewUtils.createRoundedDrawable(PremiumPrompt.getPrimaryColor(getContext()), Color.WHITE,
			ViewUtils.dpToPx(5f, getContext())));
		//Set elevation
		ImageRoundingUtils.setElevation(this, ViewUtils.dpToPx(2f, getContext()));

		// ViewOutlineProvider exists from API 21 on; the outline gives the elevation shadow the
		// same 5dp rounded corners as the background, while clipping stays off so children are not
		// cut to that shape.
		if (ViewUtils.isLollipopOrLater()) {
			setClipToOutline(false);
			setOutlineProvider(new ViewOutlineProvider() {
				@Override
				public void getOutline(View view, Outline outline) {
					outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ViewUtils.dpToPx(5f, getContext()));
				}
			});
		}
		int percentage = PremiumPrompt.getPremiumDisplayLimit(getContext());
		// The offer flag shows only for a positive percentage; zero or negative hides it.
		boolean hasOffer = percentage > 0;

		TextView flagView = (TextView) findViewById(R.id.get_premium_offer_flag);
		// Each child view is optional, so a layout that omits an id just skips that part.
		if (flagView != null) {
			flagView.setVisibility(hasOffer ? View.VISIBLE : View.GONE);
		}

		TextView tv = (TextView) findViewById(R.id.get_premium_text);
		if (tv != null) {
			String title = getTitle(percentage);
			if (!TextUtils.isEmpty(title)) {
				tv.setText(title);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		premiumCtaView = (TextView) findViewById(R.id.get_premium_cta);
		if (premiumCtaView != null) {
			int id = getCtaTextResId(percentage);
			// A resource id of zero or less hides the view, which lets a subclass leave a text
			// out.
			if (id > 0) {
				premiumCtaView.setText(id);
				premiumCtaView.setVisibility(View.VISIBLE);
			} else {
				premiumCtaView.setVisibility(View.GONE);
			}
		}

		tv = (TextView) findViewById(R.id.get_premium_desc);
		if (tv != null) {
			int id = getDescriptionResId(percentage);
			if (id > 0) {
				tv.setText(id);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
		}
		
		ImageView iv = (ImageView) findViewById(R.id.get_premium_icon);
		if (iv != null) {
			// The declared layout width in pixels sets both sides, so an icon 48px wide is resized
			// to 48x48 and center-cropped.
			final int iconSize = iv.getLayoutParams().width;
			// With no call-to-action value the bundled placeholder is shown; otherwise that value
			// is loaded as the image, with the placeholder shown until it arrives.
			if (TextUtils.isEmpty(PremiumPrompt.getPremiumCallToAction())) {
				Picasso.with(getContext())
					.load(R.drawable.get_premium_placeholder_small)
					.resize(iconSize, iconSize)
					.centerCrop()
					.into(iv);
			} else {
				Picasso.with(getContext())
					.load(PremiumPrompt.getPremiumCallToAction())
					.placeholder(R.drawable.get_premium_placeholder_small)
					.resize(iconSize, iconSize)
					.centerCrop()
					.into(iv);
			}
		}
	}

	protected String getTitle(int percentage) {
		// A negative value gives the no-offer title; zero or more is formatted with a percent
		// sign, so 20 yields the title with 20%.
		if (percentage < 0) {
			return getResources().getString(R.string.get_premium_title_no_offer);
		} else {
			return getResources().getString(R.string.get_premium_title, percentage + "%");
		}
	}

	protected abstract int getDescriptionResId(int percentage);

	protected abstract int getCtaTextResId(int percentage);

	protected abstract int getLayoutResId();
}
