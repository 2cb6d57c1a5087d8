/*
 * Stand-in for the Facebook Audience Network SDK: AdListener, told when an ad view or native ad
 * loads, fails, is clicked or logs an impression. Each callback is a default method: the stand-in
 * ads report their failure through onError. It is a native-ad listener (iF) too.
 */
package com.facebook.ads;

public interface AdListener extends iF {
    default void onError(Ad ad, AdError adError) {
    }

    default void onAdLoaded(Ad ad) {
    }

    default void onAdClicked(Ad ad) {
    }

    default void onLoggingImpression(Ad ad) {
    }
}
