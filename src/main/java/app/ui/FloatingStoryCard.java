/*
 * Models one story card parsed from a JSON object and builds its Android view. The constructor
 * fills text, URLs, fallback criteria and card type from the JSON, and maps unrecognised types
 * through a fallback search. The type then picks the layout, fonts, CTA colours and click wiring
 * used in createView. For ads types with a native ad set, title, body and CTA text come from the
 * ad, and the ad is bound to the inflated media, icon and CTA views. Clicks reach a weakly held
 * listener along with the position given to setPosition, so both should be set before the user
 * interacts; clearViews drops the view and listener references.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class FloatingStoryCard {

	/**
	 * Each constant's string equals its name, so parseJson can match the uppercased JSON value
	 * with valueOf, and analytics can lowercase toString into keys such as article_full.
	 */
	public enum CardType {
		INTRO ("INTRO"),
		FULL ("FULL"),
		ARTICLE ("ARTICLE"),
		ARTICLE_FULL ("ARTICLE_FULL"),
		ARTICLE_CIRCLE ("ARTICLE_CIRCLE"),
		SOCIAL_TWITTER ("SOCIAL_TWITTER"),
		SOCIAL_TWITTER_IMAGE ("SOCIAL_TWITTER_IMAGE"),
		SOCIAL_FACEBOOK ("SOCIAL_FACEBOOK"),
		SOCIAL_INSTAGRAM ("SOCIAL_INSTAGRAM"),
		ADS ("ADS"),
		ADS_FULL ("ADS_FULL"),
		BASE ("BASE"),
		UNKNOWN ("UNKNOWN");
		
		private String type;
		private CardType(String s) {
			type = s;
		}
		
		@Override
		public String toString() {
			return type;
		}
	}
	
	/**
	 * Read by applyFallbackType for an unrecognised card_type: ALWAYS allows a similar type and
	 * otherwise BASE, SIMILAR_ONLY allows only a similar type, and NEVER leaves UNKNOWN.
	 */
	public enum FallbackCriteria {
		ALWAYS ("ALWAYS"),
		SIMILAR_ONLY ("SIMILAR_ONLY"),
		NEVER ("NEVER");
		
		private String fallbackCriteria;
		private FallbackCriteria(String s) {
			fallbackCriteria = s;
		}
		
		@Override
		public String toString() {
			return fallbackCriteria;
		}
	}
	
	private String title;
	private String subtitle;
	private String body;
	private String ctaText;
	private String imageUrl;
	private String contentUrl;
	/**
	 * Stays UNKNOWN when the JSON is null, when card_type is missing, or when no fallback matches;
	 * getLayoutRes then gives the base layout.
	 */
	private CardType cardType = CardType.UNKNOWN;
	/**
	 * Parsed before the card type because applyFallbackType reads it; it stays null only when the
	 * JSON was null.
	 */
	private FallbackCriteria fallbackCriteria;
	/**
	 * Set after construction through setNativeAd; when present and the type is ADS or ADS_FULL, it
	 * overrides the title, body and CTA text.
	 */
	private NativeAd nativeAd;
	/**
	 * Strong references to views made by createView; clearViews resets them to null.
	 */
	private ViewGroup cardView;
	private ViewGroup parallaxContent;
	private ImageView mediaImage;
	private WeakReference<View> cardViewRef;
	/**
	 * Held weakly so the card does not keep the story view or listener alive; the click handlers
	 * check both for null before use.
	 */
	private WeakReference<FloatingStoryView> parentRef;
	private WeakReference<FloatingStoryView.Listener> listenerRef;
	/**
	 * Reported to the listener on CTA clicks and on ad clicks; it is zero until setPosition is
	 * called.
	 */
	private int position;

	// - Construction
	
	public FloatingStoryCard(JSONObject json) {
		parseJson(json);
	}
	

	// - Access

	public String getTitle() {
		// Ad text wins only for ads types with an ad attached. An ADS card without an ad falls
		// back to the JSON title, and a non-ads card ignores any ad set on it.
		if (nativeAd != null && isAdsCard()) {
			return nativeAd.getAdTitle();
		}
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}


	/**
	 * Keeps the other three paddings. Does nothing before createView or after clearViews, when
	 * parallaxContent is null.
	 */
	public void setContentPaddingRight(int right) {
		if (parallaxContent != null) {
			parallaxContent.setPadding(parallaxContent.getPaddingLeft(), parallaxContent.getPaddingTop(), right, parallaxContent.getPaddingBottom());
		}
	}


	public String getBody() {
		if (nativeAd != null && isAdsCard()) {
			return nativeAd.getAdBody();
		}
		return body;
	}

	public String getCtaText() {
		if (nativeAd != null && isAdsCard()) {
			return nativeAd.getAdCallToAction();
		}
		return ctaText;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getContentUrl() {
		return contentUrl;
	}
	
	public WeakReference<View> getCardViewRef() {
		return cardViewRef;
	}
	
	public void setCardViewRef(WeakReference<View> cardViewRef) {
		this.cardViewRef = cardViewRef;
	}
	
	public void setParentRef(FloatingStoryView view) {
		parentRef = new WeakReference<FloatingStoryView>(view);
	}
	
	/**
	 * UNKNOWN falls to the default branch and gets the base layout, the same as BASE.
	 */
	public int getLayoutRes() {
		switch (cardType) {
		case ADS:
			return R.layout.floating_layout_story_card_ads;
		case ADS_FULL:
			return R.layout.floating_layout_story_card_ads_full;
		case ARTICLE_FULL:
			return R.layout.floating_layout_story_card_article_full;
		case ARTICLE:
			return R.layout.floating_layout_story_card_article;
		case ARTICLE_CIRCLE:
			return R.layout.floating_layout_story_card_article_circle;
		case BASE:
			return R.layout.floating_layout_story_card_base;
		case INTRO:
			return R.layout.floating_layout_story_card_intro;
		case FULL:
			return R.layout.floating_layout_story_card_full;
		case SOCIAL_FACEBOOK:
			return R.layout.floating_layout_story_card_social_fb;
		case SOCIAL_INSTAGRAM:
			return R.layout.floating_layout_story_card_social_instagram;
		case SOCIAL_TWITTER:
			return R.layout.floating_layout_story_card_social_twitter;
		case SOCIAL_TWITTER_IMAGE:
			return R.layout.floating_layout_story_card_social_twitter_image;
		default:
			return R.layout.floating_layout_story_card_base;
		}
	}
	
	public CardType getCardType() {
		return cardType;
	}
	
	/**
	 * The Twitter, Facebook and Instagram cards count as full along with FULL and ADS_FULL;
	 * ARTICLE_FULL does not.
	 */
	public boolean isFullCard() {
		return 
				(getCardType() == CardType.FULL)
				|| (getCardType() == CardType.ADS_FULL)
				|| (getCardType() == CardType.SOCIAL_TWITTER)
				|| (getCardType() == CardType.SOCIAL_TWITTER_IMAGE)
				|| (getCardType() == CardType.SOCIAL_FACEBOOK)
				|| (getCardType() == CardType.SOCIAL_INSTAGRAM);
	}
	
	public boolean isAdsCard() {
		return (getCardType() == CardType.ADS) || (getCardType() == CardType.ADS_FULL);
	}

	public boolean hasNativeAd() {
		return nativeAd != null;
	}
	
	/**
	 * Parsed data and the native ad are kept, so createView can run again. Until setListener is
	 * called again, CTA clicks and ad clicks find no listener and do nothing.
	 */
	public void clearViews() {
		cardView = null;
		parallaxContent = null;
		mediaImage = null;
		cardViewRef = null;
		parentRef = null;
		listenerRef = null;
		
	}
	
	public void setNativeAd(NativeAd ad) {
		nativeAd = ad;
	}
	
	// - Layout
	
	public View createView(final Context context, ViewGroup parent) {
		// Inflate
		LayoutInflater inflater = LayoutInflater.from(context);
		// Layouts differ per type, so any findViewById below may return null; most views are
		// null-checked before use.
		cardView = (ViewGroup) inflater.inflate(getLayoutRes(), parent, false);
		parallaxContent = (ViewGroup) cardView.findViewById(R.id.story_card_parallax_content);
		// Layout
		final TextView titleView = (TextView) cardView.findViewById(R.id.story_card_title);
		TextView subtitleView = (TextView) cardView.findViewById(R.id.story_card_subtitle);
		TextView bodyView = (TextView) cardView.findViewById(R.id.story_card_body);
		final TextView ctaView = (TextView) cardView.findViewById(R.id.story_card_call_to_action);
		final ViewGroup ctaLayout = (ViewGroup) cardView.findViewById(R.id.story_card_call_to_action_layout);
		MediaView adsMedia = (MediaView) cardView.findViewById(R.id.story_card_ads_media);
		ImageView adsIcon = (ImageView) cardView.findViewById(R.id.story_card_ads_icon);
		mediaImage = (ImageView) cardView.findViewById(R.id.story_card_media);
		
		// Shared by the CTA, the CTA row and, for image social cards, the media image. An INTRO
		// card with a live parent reports onStoryAttached. Any other card, or an INTRO whose
		// parent is gone, reports onStoryScrolled with the stored position. Exceptions from the
		// listener are printed and swallowed.
		final View.OnClickListener ctaClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (listenerRef != null && listenerRef.get() != null) {
						if (getCardType() == CardType.INTRO && parentRef != null && parentRef.get() != null) {
							listenerRef.get().onStoryAttached(parentRef.get(), FloatingStoryCard.this);
							return;
						}
						listenerRef.get().onStoryScrolled(FloatingStoryCard.this, position);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// Dims the pressed view to 70% opacity and restores it on up, cancel or outside. Returning
		// false leaves the event unconsumed, so the click listener still fires.
		final View.OnTouchListener ctaTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch(action) {
				case MotionEvent.ACTION_DOWN:
					view.setAlpha(0.7f);
					break;
				case MotionEvent.ACTION_CANCEL:
					view.setAlpha(1.f);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_OUTSIDE:
					view.setAlpha(1.f);
					break;
				case MotionEvent.ACTION_UP:
					view.setAlpha(1.f);
					break;
				default:
					break;
				}
				return false;
			}
		};
		
		// Title text assignements
		if (titleView != null && getTitle() != null) {
			// Skipped when the title is null, so the layout's own text and typeface remain.
			titleView.setText(getTitle());
			switch (cardType) {
			case ADS_FULL:
			case FULL:
				TypefaceHelper.applyTypeface(titleView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
				break;
				
			case INTRO:
				TypefaceHelper.applyTypeface(titleView, TypefaceHelper.FontAsset.ROBOTO_LIGHT);
				break;
				
			case ADS:
			case ARTICLE_FULL:			
			case ARTICLE:
			case ARTICLE_CIRCLE:
			case BASE:
			case SOCIAL_FACEBOOK:
			case SOCIAL_INSTAGRAM:
			case SOCIAL_TWITTER_IMAGE:
			case SOCIAL_TWITTER:	
				TypefaceHelper.applyTypefaceWithBold(titleView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM, true);
				break;
				
			default:
				TypefaceHelper.applyTypeface(titleView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
				break;
			}
			// Records the size in effect after the typeface as the desired size for
			// AutoSizeTextView.
			if (titleView instanceof AutoSizeTextView) {
				((AutoSizeTextView) titleView).setDesideredTextSize(titleView.getTextSize());
			}
		}
		// Subtitle text assignements
		if (subtitleView != null) {
			// An empty subtitle hides the view, but the typeface below is still applied.
			if (!TextUtils.isEmpty(getSubtitle()))
				subtitleView.setText(getSubtitle());
			else 
				subtitleView.setVisibility(View.GONE);

			TypefaceHelper.applyTypefaceWithBold(subtitleView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM, false);
			if (subtitleView instanceof AutoSizeTextView) {
				((AutoSizeTextView) subtitleView).setDesideredTextSize(subtitleView.getTextSize());
			}
		}
		
		// Body text assignements
		if (bodyView != null) {
			// Uses getBody, so an ads card with an ad shows the ad body; an empty body hides the
			// view instead.
			if (!TextUtils.isEmpty(getBody())) {
				bodyView.setText(getBody());
				
				switch (cardType) {
				case SOCIAL_FACEBOOK:
				case SOCIAL_INSTAGRAM:
				case SOCIAL_TWITTER_IMAGE:
				case SOCIAL_TWITTER:
				case ADS:
				case ADS_FULL:
					TypefaceHelper.applyTypeface(bodyView, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
					break;
						
				case FULL:
				case ARTICLE_FULL:
				case BASE:
					TypefaceHelper.applyTypeface(bodyView, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
					break;
						
				case INTRO:
					TypefaceHelper.applyTypefaceWithBold(bodyView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM, true);
					break;
						
				case ARTICLE:
				case ARTICLE_CIRCLE:
					TypefaceHelper.applyTypeface(bodyView, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
					// Fit as many lines as the laid out height allows
					bodyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Integer division drops a partial line: a 300 px height with 40 px
							// lines gives 7 lines. The listener stays registered, so this runs
							// again on every layout pass.
							int lines = bodyView.getHeight() / bodyView.getLineHeight();
							bodyView.setMaxLines(lines);
						}
					});
					break;

				default:
					TypefaceHelper.applyTypeface(bodyView, TypefaceHelper.FontAsset.ROBOTO_LIGHT);
					break;
				
				}
				
				if (bodyView instanceof AutoSizeTextView) {
					((AutoSizeTextView) bodyView).setDesideredTextSize(bodyView.getTextSize());
				}
			}
			else {
				bodyView.setVisibility(View.GONE);
			}
		}
		
		// CTA text assignements
		if (ctaView != null) {
			// The CTA is shown for every type. With no text from the ad or the JSON, the fallback
			// string resource is used.
			String cta = getCtaText();
			if (TextUtils.isEmpty(cta)) {
				cta = context.getResources().getString(R.string.floating_story_cta_fallback);
			}
			ctaView.setVisibility(View.VISIBLE);
			ctaView.setText(cta);
			TypefaceHelper.applyTypeface(ctaView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
			ctaView.setOnClickListener(ctaClickListener);
			// Types without a case here, such as INTRO, ARTICLE_FULL, SOCIAL_INSTAGRAM and
			// SOCIAL_TWITTER_IMAGE, keep the layout's own background.
			switch (cardType) {
			case ADS:
				ViewUtils.setBackgroundCompat(ctaView, new RoundedButtonDrawable.Builder(context)
					.setNormalColorRes(R.color.mxm_button_green)
					.setPressedColorRes(R.color.mxm_button_green_a80).build());
				break;
				
			case ADS_FULL:
				ViewUtils.setBackgroundCompat(ctaView, new RoundedButtonDrawable.Builder(context)
					.setNormalColorRes(R.color.white)
					.setPressedColorRes(R.color.white_80a).build());
				break;
				
			case ARTICLE:
			case ARTICLE_CIRCLE:
			case BASE:
			case FULL:
				ViewUtils.setBackgroundCompat(ctaView, new RoundedButtonDrawable.Builder(context)
					.setNormalColorRes(R.color.story_cta)
					.setPressedColorRes(R.color.story_cta_pressed).build());
				break;

			case SOCIAL_FACEBOOK:
				ViewUtils.setBackgroundCompat(ctaView, new RoundedButtonDrawable.Builder(context)
						.setNormalColorRes(R.color.story_social_fb_cta)
						.setPressedColorRes(R.color.story_social_fb_cta_pressed).build());
			
				break;
			
			case SOCIAL_TWITTER:
				ViewUtils.setBackgroundCompat(ctaView, new RoundedButtonDrawable.Builder(context)
					.setNormalColorRes(R.color.story_social_twitter_cta)
					.setPressedColorRes(R.color.story_social_twitter_cta_pressed).build());
				break;
				
			default:
				break;
			
			}
			// For ads cards, only the CTA text view gets the story click listener; the ad
			// registration below handles that row.
			if (ctaLayout != null && !isAdsCard()) {
				ctaLayout.setOnClickListener(ctaClickListener);
				ctaLayout.setOnTouchListener(ctaTouchListener);
			}
		}
		// Loads from the JSON image URL, even for ads cards. parseJson has already turned an empty
		// URL into null, so this skips both missing and empty URLs.
		if (mediaImage != null && getImageUrl()!= null) {
			try {
				RequestCreator req =Picasso.with(context).load(getImageUrl());
				switch (cardType) {
				case ARTICLE_CIRCLE:
					// Crops to a circle with a 1-unit white border. Using fit makes Picasso wait
					// until the target has been measured before it loads.
					CircleTransformOptions options = new CircleTransformOptions();
					options.setCircle(true);
					options.setBorderColor(Color.WHITE);
					options.setBorderWidth(1f);
					req.fit().centerCrop().transform(options.build());
					break;

				default:
					break;
				}
				// If building or starting the load throws, the error is printed and the card is
				// returned without an image.
				req.into(mediaImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// On image-centred social cards, the picture itself acts as the CTA.
			switch (cardType) {
			case SOCIAL_TWITTER_IMAGE:
			case SOCIAL_INSTAGRAM:
				mediaImage.setOnClickListener(ctaClickListener);
				break;

			default:
				break;
			}
		}
		// Media 
		if (isAdsCard() && nativeAd != null) {
			// Binding happens only for ads types that already have an ad. An ads card inflated
			// before setNativeAd gets no media, icon or ad click registration.
			if (adsMedia != null) {
				adsMedia.setNativeAd(nativeAd);
			}
			if (adsIcon != null) {
				try {
					Picasso.with(context).load(nativeAd.getAdIcon().getUrl()).into(adsIcon);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Register the call to action for ad clicks
			View ctaContainer = cardView.findViewById(R.id.story_card_ads_call_to_action_container);
			// Within the container, the CTA text view is the only view passed as clickable.
			ArrayList<View> clickableViews = new ArrayList<View>();
			clickableViews.add(ctaView);
			nativeAd.registerViewForInteraction(ctaContainer, clickableViews);
			AdChoiceHelper.hideAdMobAdChoice(ctaContainer);
		}

		// Keep a reference to the inflated card
		setCardViewRef(new WeakReference<View>(cardView));		
		// Not yet attached to parent, because inflate was called with attachToRoot set to false;
		// the caller adds it.
		return cardView;
	}

	
	/**
	 * This value is passed to the listener on scroll and on the ad's onAdClicked callback.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Held weakly, so the caller must keep its own reference to the listener for clicks to be
	 * delivered.
	 */
	public void setListener(FloatingStoryView.Listener listener) {
		listenerRef = new WeakReference<FloatingStoryView.Listener>(listener);
	}
	
	// - Json
	
	private void parseJson(JSONObject json) {
		// With no JSON, every field stays null, except cardType, which stays UNKNOWN.
		if (json == null)
			return;
		
		// The body text comes from the description key.
		title = JsonUtils.optStringOrDefault(json, "title", null);
		subtitle = JsonUtils.optStringOrDefault(json, "subtitle", null);
		body = JsonUtils.optStringOrDefault(json, "description", null);
		ctaText = JsonUtils.optStringOrDefault(json, "cta_text", null);
		contentUrl = JsonUtils.optStringOrDefault(json, "content_url", null);
		imageUrl = JsonUtils.optStringOrDefault(json, "image_url", null);
		// Empty URLs become null, so getImageUrl and getContentUrl return either null or non-empty
		// text.
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = null;
		} 
		if (TextUtils.isEmpty(contentUrl)) {
			contentUrl = null;
		} 
		
		// Fallback
		try {
			// The match ignores case, so similar_only becomes SIMILAR_ONLY. A missing key gives
			// ALWAYS, and an unknown value makes valueOf throw, which also ends at ALWAYS.
			fallbackCriteria = FallbackCriteria.valueOf(JsonUtils.optStringOrDefault(json, "fallback", FallbackCriteria.ALWAYS.toString()).toUpperCase(Locale.ROOT));
		} catch (Exception e) {
			e.printStackTrace();
			fallbackCriteria = FallbackCriteria.ALWAYS;
		}
		

		// Card type
		String extremeType = JsonUtils.optStringOrDefault(json, "card_type", CardType.UNKNOWN.toString()).toUpperCase(Locale.ROOT);
		
		// A missing card_type defaults to the string UNKNOWN, which valueOf accepts. The fallback
		// search is then skipped and the card stays UNKNOWN, even under ALWAYS. Only unrecognised
		// names, such as twitter_video, reach applyFallbackType.
		try {
			cardType = CardType.valueOf(extremeType);
		} catch (Exception e) {
			applyFallbackType(extremeType);
		}
	}
	
	/**
	 * Checks run in order and the first match wins. ADS_ARTICLE becomes ARTICLE, because ARTICLE
	 * is tested before ADS. ARTICLE_WIDE_FULL also becomes ARTICLE rather than FULL, and
	 * ADS_FULL_V2 becomes ADS_FULL. Under NEVER the type stays UNKNOWN.
	 */
	private void applyFallbackType(String extremeType) {
		try {
			cardType = CardType.UNKNOWN;
			AppLogger.warn("FloatingStoryCard", "Handling fallback type for: " + extremeType);
			if (fallbackCriteria != FallbackCriteria.NEVER) {
				if (extremeType.contains("TWITTER")) {
					cardType = CardType.SOCIAL_TWITTER;
				}
				else if (extremeType.contains("FACEBOOK")) {
					cardType = CardType.SOCIAL_FACEBOOK;
				}
				else if (extremeType.contains("INSTAGRAM")) {
					cardType = CardType.SOCIAL_INSTAGRAM;
				}
				else if (extremeType.contains("ARTICLE")) {
					cardType = CardType.ARTICLE;
				}
				else if (extremeType.startsWith("ADS") && extremeType.contains("FULL")) {
					cardType = CardType.ADS_FULL;
				}
				else if (extremeType.startsWith("ADS")) {
					cardType = CardType.ADS;
				}
				else if (extremeType.contains("FULL")) {
					cardType = CardType.FULL;
				}
				else if (extremeType.startsWith("INTRO")) {
					cardType = CardType.INTRO;
				}
			
				// Only ALWAYS turns a miss into BASE: POLL gives BASE under ALWAYS but stays
				// UNKNOWN under SIMILAR_ONLY.
				if (cardType == CardType.UNKNOWN && fallbackCriteria == FallbackCriteria.ALWAYS) {
					cardType = CardType.BASE;
				}
			}
			AppLogger.warn("FloatingStoryCard", "Fallback type found: " + cardType);
		} catch (Exception e) {
			AppLogger.warnWithThrowable("FloatingStoryCard", "Error while looking for a fallback type", e);
			cardType = CardType.UNKNOWN;
		}
	}

	/**
	 * Does nothing without a native ad. Only the onAdClicked callback is forwarded, as onStoryCreated with
	 * the current position; the other callbacks are ignored.
	 */
	public void registerAdListener() {
		if (nativeAd != null) {
			// onAdClicked reads listenerRef and position when the click happens, so later
			// setListener or setPosition calls take effect.
			nativeAd.setAdListener(new AdListener() {
				
				@Override
				public void onError(Ad ad, AdError error) {
					
				}
				
				@Override
				public void onAdLoaded(Ad ad) {
					
				}
				
				@Override
				public void onAdClicked(Ad ad) {
					if (listenerRef != null && listenerRef.get() != null) {
						listenerRef.get().onStoryCreated(FloatingStoryCard.this, position);
					}
				}
				
				@Override
				public void onLoggingImpression(Ad ad) {
					
				}
			});
		}
	}

}
