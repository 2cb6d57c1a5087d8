/* Stand-in for the Flurry SDK (ads): FlurryAdErrorType, the stage an ad failed at. */
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH, RENDER, CLICK
}
