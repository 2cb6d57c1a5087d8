/*
 * Stand-in for the Facebook Audience Network SDK: AdListener, told when an ad view or native ad
 * loads, fails, is clicked or logs an impression (the short names are the code's). The code
 * implements the error callback under two names (onError or ˎ(Ad, AdError)), so each callback is
 * a default method: the stand-in ads report their failure through onError, which hands it on to
 * ˎ(Ad, AdError). It is a native-ad listener (iF) too.
 */
package com.facebook.ads;

public interface AdListener extends iF {
    default void onError(Ad ad, AdError adError) {
        ˎ(ad, adError);
    }

    /** onError, under the other name the code uses. */
    default void ˎ(Ad ad, AdError adError) {
    }

    /** onAdLoaded. */
    default void ˎ(Ad ad) {
    }

    /** onAdClicked. */
    default void ॱ(Ad ad) {
    }

    /** onLoggingImpression. */
    default void ˊ(Ad ad) {
    }
}
