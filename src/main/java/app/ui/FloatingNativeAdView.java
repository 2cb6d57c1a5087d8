/*
 * Inflates a native ad layout, fills its title, body, call-to-action and overlay views from the
 * ad, and registers clickable views with the ad SDK. The bubble service's clickable-area setting
 * decides which views count as ad clicks; for CTA_HIGHLIGHT and CTA_OVERLAY it also attaches local
 * handlers to the other views, one restyling the button and the other opening a confirmation
 * overlay that hides the surrounding intro or skip layout. FloatingAdsManager builds it, keeps the
 * root view and then uses the getters and setAdChoiceVisible; taps on the sponsored label go back
 * through manager.notifyClick().
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.landalor.android.model.service.MXMServiceFloatingBubbles;

import java.util.ArrayList;

public class FloatingNativeAdView {

    private ViewGroup rootView, contentLayout;
    private TextView sponsoredView, titleView, bodyView, ctaView;
    private MediaView mediaView;
    private ViewGroup sponsoredLayout;
    private ImageView sponsoredIcon, adChoiceIcon;
    private ImageView overlayImage;
    private TextView overlayTitle, overlayBody;
    private ViewGroup confirmationOverlay;
    /**
     * Top margin of the root view, saved when the overlay opens and restored when it is tapped
     * closed.
     */
    private int savedTopMargin;

    public FloatingNativeAdView(final Context context,
                         final FloatingAdsManager manager,
                         NativeAd nativeAd,
                         MXMServiceFloatingBubbles bubbleService,
                         int viewResId) {

        // Inflated without a parent; the caller attaches the returned root view.
        rootView = (ViewGroup) LayoutInflater.from(context)
                .inflate(viewResId, null, false);

        // A lookup is null when the chosen layout lacks that id; title, CTA, media and sponsored
        // views are used below without checks, so every layout passed in must contain them.
        contentLayout = (ViewGroup) rootView.findViewById(R.id.native_ad_content);
        titleView = (TextView) rootView.findViewById(R.id.native_ad_title);
        bodyView = (TextView) rootView.findViewById(R.id.native_ad_body);
        sponsoredView = (TextView) rootView.findViewById(R.id.native_ad_txt_sponsored);
        mediaView = (MediaView) rootView.findViewById(R.id.native_ad_media);
        ctaView = (TextView) rootView.findViewById(R.id.native_ad_call_to_action);
        sponsoredLayout = (ViewGroup) rootView.findViewById(R.id.native_ad_sponsored_layout);
        sponsoredIcon = (ImageView) rootView.findViewById(R.id.native_ad_sponsored_icon);
        adChoiceIcon = (ImageView) rootView.findViewById(R.id.native_ad_sponsored_adchoice);
        confirmationOverlay = (ViewGroup) rootView.findViewById(R.id.native_ad_confirmation_overlay);

        // Overlay children are looked up only when the layout has a confirmation overlay.
        if(confirmationOverlay != null) {
            overlayImage = (ImageView) confirmationOverlay.findViewById(R.id.native_ad_overlay_image);
            overlayTitle = (TextView) confirmationOverlay.findViewById(R.id.native_ad_overlay_title);
            overlayBody = (TextView) confirmationOverlay.findViewById(R.id.native_ad_overlay_body);
        }

        TypefaceHelper.applyTypeface(titleView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
        TypefaceHelper.applyTypeface(sponsoredView, TypefaceHelper.FontAsset.ROBOTO_REGULAR);
        TypefaceHelper.applyTypeface(ctaView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);

        // Set the Text.
        titleView.setText(nativeAd.getAdTitle());
        ctaView.setText(nativeAd.getAdCallToAction());

        if(overlayTitle != null) {
            TypefaceHelper.applyTypeface(overlayTitle, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
            overlayTitle.setText(nativeAd.getAdTitle());
        }
        if(overlayBody != null) {
            TypefaceHelper.applyTypeface(overlayBody, TypefaceHelper.FontAsset.ROBOTO_LIGHT);
            overlayBody.setText(nativeAd.getAdBody());
        }


        if(bodyView != null) {
            TypefaceHelper.applyTypeface(bodyView, TypefaceHelper.FontAsset.ROBOTO_LIGHT);
            bodyView.setText(nativeAd.getAdBody());
        }

        // Both white layouts get a rounded green CTA background drawn in code; any other layout
        // keeps the one from its XML.
        if(ctaView != null && (viewResId == R.layout.floating_layout_fb_native_ads_white ||
                viewResId == R.layout.floating_layout_fb_native_ads_white_title_only)){
            ViewUtils.setBackgroundCompat(
                    ctaView,
                    new RoundedButtonDrawable.Builder(context)
                            .setCornerRadius(ViewUtils.dpToPx(5, context))
                            .setNormalColorRes(R.color.mxm_button_green_a80)
                            .setPressedColorRes(R.color.mxm_button_green)
                            .build());
        }

        mediaView.setNativeAd(nativeAd);

        sponsoredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager.notifyClick();
            }
        });



        // Clicks are set up only with a bubble service; without one no view is registered with the
        // ad at all.
        if(bubbleService != null) {
            ArrayList<View> clickableViews = new ArrayList<View>();

            // Tags mark each view's role; the body is tagged only while the fetcher still holds a
            // valid cached ad for this placement, and the CTA_HIGHLIGHT handler below reads the
            // "ad_cta" tag.
            if(ctaView != null) {
                ctaView.setTag("ad_cta");
            }
            if(bodyView != null && NativeAdFetcher.getInstance(context).isCachedAdValid(nativeAd,
                    AdPlacement.FLOATING_BUBBLE)) {
                bodyView.setTag("ad_body");
            }
            if(titleView != null) {
                titleView.setTag("ad_title");
            }
            if(mediaView != null) {
                mediaView.setTag("ad_image");
            }
            if(overlayImage != null) {
                overlayImage.setTag("ad_image");
            }

            // CTA_ONLY registers just the button; CTA_DESCRIPTION adds title and body; ALL and
            // UNDEFINED also add the media view.
            if(bubbleService.getClickableArea() == MXMServiceFloatingBubbles.ClickableArea.CTA_ONLY) {
                clickableViews.add(ctaView);
            } else if(bubbleService.getClickableArea() == MXMServiceFloatingBubbles.ClickableArea.CTA_DESCRIPTION) {
                clickableViews.add(ctaView);
                clickableViews.add(titleView);

                if(bodyView != null) {
                    clickableViews.add(bodyView);
                }

            } else if(bubbleService.getClickableArea() == MXMServiceFloatingBubbles.ClickableArea.ALL ||
                    bubbleService.getClickableArea() == MXMServiceFloatingBubbles.ClickableArea.UNDEFINED) {
                clickableViews.add(ctaView);
                clickableViews.add(titleView);
                clickableViews.add(mediaView);

                if(bodyView != null) {
                    clickableViews.add(bodyView);
                }

            } else if(bubbleService.getClickableArea() == MXMServiceFloatingBubbles.ClickableArea.CTA_HIGHLIGHT) {

                // CTA_HIGHLIGHT registers only the button and redraws it as an outlined white
                // button with green text.
                clickableViews.add(ctaView);

                // Read before restyling so the button keeps the same horizontal padding on both
                // sides once the new background is set.
                final int padding = ctaView.getPaddingLeft();

                ViewUtils.setBackgroundCompat(
                        ctaView,
                        new RoundedButtonDrawable.Builder(ctaView.getContext())
                                .setCornerRadius(ViewUtils.dpToPx(5, ctaView.getContext()))
                                .setNormalColorRes(R.color.white)
                                .setNormalStrokeColorRes(R.color.mxm_button_green)
                                .setPressedStrokeColorRes(R.color.spotify_green)
                                .build());

                ctaView.setTextColor(ColorUtils.getColor(ctaView.getContext(),
                        R.color.mxm_button_green));

                ctaView.setPadding(padding,
                        ctaView.getPaddingTop(),
                        padding,
                        ctaView.getPaddingBottom());

                // Tapping media, body or title fills the button green once: the tag check passes
                // while the tag is null or "ad_cta", then a fresh Object tag makes every later tap
                // do nothing.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(ctaView != null && (ctaView.getTag() == null ||
                                ctaView.getTag().equals("ad_cta"))) {
                            ctaView.setTag(new Object());

                            ViewUtils.setBackgroundCompat(
                                    ctaView,
                                    new RoundedButtonDrawable.Builder(ctaView.getContext())
                                            .setCornerRadius(ViewUtils.dpToPx(5, ctaView.getContext()))
                                            .setNormalColorRes(R.color.mxm_button_green)
                                            .setPressedColorRes(R.color.spotify_green)
                                            .build());

                            ctaView.setTextColor(ColorUtils.getColor(ctaView.getContext(),
                                    R.color.white));

                            ctaView.setPadding(padding,
                                    ctaView.getPaddingTop(),
                                    padding,
                                    ctaView.getPaddingBottom());

                        }

                    }
                };

                mediaView.setOnClickListener(listener);

                if(bodyView != null) {
                    bodyView.setOnClickListener(listener);
                }

                if(titleView != null) {
                    titleView.setOnClickListener(listener);
                }

            } else if(bubbleService.getClickableArea() == MXMServiceFloatingBubbles.ClickableArea.CTA_OVERLAY) {
                // CTA_OVERLAY registers the button and the overlay image; taps on media, body or
                // title open the confirmation overlay instead of counting as ad clicks.
                clickableViews.add(ctaView);
                if(overlayImage != null) {
                    clickableViews.add(overlayImage);
                }

                // Attached only inside the non-null overlay check below, so confirmationOverlay
                // exists whenever it runs.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmationOverlay.setVisibility(View.VISIBLE);

                        // When the manager is ready the root's top margin is saved and zeroed and
                        // the intro header hidden; otherwise the skip layout is hidden. Lookups go
                        // through the window root, and any failure, such as a missing id, is only
                        // printed.
                        try {
                            // hide sponsored content illustrations
                            if(manager.isReady()) {
                                savedTopMargin = ((ViewGroup.MarginLayoutParams) rootView.getLayoutParams()).topMargin;
                                ((ViewGroup.MarginLayoutParams) rootView.getLayoutParams()).topMargin = 0;
                                (rootView.getRootView().findViewById(R.id.floating_content_ads_intro_top_layout)).setVisibility(View.GONE);
                            } else {
                                (rootView.getRootView().findViewById(R.id.floating_content_ads_skip_layout)).setVisibility(View.GONE);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                if(confirmationOverlay != null) {
                    confirmationOverlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmationOverlay.setVisibility(View.GONE);

                            // Closing reverses the opening step chosen by isReady() at close time,
                            // restoring the saved margin and intro header or the skip layout.
                            try {
                                // show sponsored content illustrations
                                if(manager.isReady()) {
                                    ((ViewGroup.MarginLayoutParams) rootView.getLayoutParams()).topMargin = savedTopMargin;
                                    (rootView.getRootView().findViewById(R.id.floating_content_ads_intro_top_layout)).setVisibility(View.VISIBLE);
                                } else {
                                    (rootView.getRootView().findViewById(R.id.floating_content_ads_skip_layout)).setVisibility(View.VISIBLE);
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                    // Media, body and title get the opener only when the layout has an overlay.
                    mediaView.setOnClickListener(listener);

                    if(bodyView != null) {
                        bodyView.setOnClickListener(listener);
                    }

                    if(titleView != null) {
                        titleView.setOnClickListener(listener);
                    }
                }
            }

            // The content container is registered as the ad view; extra-data ads go through
            // UnifiedNativeAd with the placement name, others through the SDK's
            // registerViewForInteraction.
            View clickableView = rootView.findViewById(R.id.native_ad_content);

            if (BaseNativeAd.hasExtraData(nativeAd)) {
                UnifiedNativeAd.registerView(((BaseNativeAd) nativeAd).getExtraData(), clickableView,
                        clickableViews, null, null, AdPlacement.FLOATING_BUBBLE.toString());
            } else {
                nativeAd.registerViewForInteraction(clickableView, clickableViews);
            }
        }
    }


    public MediaView getMediaView() {
        return mediaView;
    }


    public View getRootView() {
        return rootView;
    }



    public View getSponsoredLayout() {
        return sponsoredLayout;
    }

    public TextView getCtaView() {
        return ctaView;
    }


    public TextView getTitleView() {
        return titleView;
    }

    public TextView getBodyView() {
        return bodyView;
    }

    /**
     * Shows one of the two icons: the ad-choice icon when visible is true, the sponsored icon
     * otherwise; a layout missing either icon skips it.
     */
    public void setAdChoiceVisible(boolean visible) {
        if(sponsoredIcon != null) {
            sponsoredIcon.setVisibility(visible?View.GONE:View.VISIBLE);
        }

        if(adChoiceIcon != null) {
            adChoiceIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
