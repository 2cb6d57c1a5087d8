/*
 * Stand-in for the Facebook Audience Network SDK: the SDK's AdListener callbacks under the other type name the code
 * uses (iF). Its callbacks default to nothing, and AdListener extends it, so a native ad takes either. It stays a
 * type of its own: NativeAd.setAdListener takes each apart, and the app's own ads (BaseNativeAd) report their clicks
 * and impressions only to a listener given as iF.
 */
package com.facebook.ads;

public interface iF {
    default void onAdClicked(Ad ad) {
    }

    default void onError(Ad ad, AdError error) {
    }

    default void onLoggingImpression(Ad ad) {
    }

    default void onAdLoaded(Ad ad) {
    }
}
