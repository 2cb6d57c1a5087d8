/*
 * Stand-in for the Facebook Audience Network SDK: NativeAd. The stand-in network has no ads:
 * loadAd reports NO_FILL through the listener's error callback, on the main thread, and the ad
 * stays unloaded with no assets. The app's own ads (BaseNativeAd) extend it and fill the assets
 * themselves; downloadAndDisplayImage hands their images on to Picasso.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.EnumSet;
import java.util.List;

public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        NONE, ICON, IMAGE, VIDEO
    }

    /** A native ad image: its URL and size. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** A native ad's star rating. */
    public static class Rating {
    }

    private final String placementId;
    private com.facebook.ads.iF adListener;
    private boolean destroyed;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void setAdListener(com.facebook.ads.iF listener) {
        this.adListener = listener;
    }

    public void loadAd() {
        loadAd(EnumSet.of(MediaCacheFlag.NONE));
    }

    public void loadAd(EnumSet<MediaCacheFlag> flags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || adListener == null) return;
                adListener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View containerView, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
    }

    public NativeAd.Image getAdIcon() {
        return null;
    }

    public NativeAd.Image getAdChoicesIcon() {
        return null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public NativeAd.Image getAdCoverImage() {
        return null;
    }

    public NativeAdViewAttributes getAdViewAttributes() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdSubtitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public NativeAd.Rating getAdStarRating() {
        return null;
    }

    public String getId() {
        return placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
        destroyed = true;
        adListener = null;
    }

    /** Shows the image in the view, fetched through Picasso. */
    public static void downloadAndDisplayImage(NativeAd.Image image, ImageView imageView) {
        if (image == null || imageView == null || TextUtils.isEmpty(image.getUrl())) return;
        Picasso.with(imageView.getContext()).load(image.getUrl()).into(imageView);
    }
}
