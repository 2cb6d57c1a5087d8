/*
 * Stand-in for the Facebook Audience Network SDK: the native ad's listener, by the names the code
 * uses. Its callbacks default to nothing, and AdListener extends it, so a native ad takes either.
 */
package com.facebook.ads;

public interface iF {
    /** onAdLoaded. */
    default void ॱ(Ad ad) {
    }

    /** onError. */
    default void ˎ(Ad ad, AdError error) {
    }

    /** onAdClicked. */
    default void ˊ(Ad ad) {
    }

    /** onLoggingImpression. */
    default void ˎ(Ad ad) {
    }
}
