/*
 * Callback receiving a loaded NativeAd with its MediaView, a boolean flag and a Bitmap.
 */
package app.ui;

import android.graphics.Bitmap;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

public interface NativeAdListener {
    void onNativeAdLoaded(MediaView mediaView, NativeAd nativeAd, boolean b, Bitmap darkBitmap);
}
