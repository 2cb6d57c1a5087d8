/* Stand-in for the Facebook Audience Network SDK: NativeAdViewAttributes, the native ad view attributes. */
package com.facebook.ads;

public class NativeAdViewAttributes {
}
