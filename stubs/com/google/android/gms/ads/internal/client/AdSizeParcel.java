/* Stand-in for a Google Play services ads internal: AdSizeParcel, the ad size parcel a loader is built with. */
package com.google.android.gms.ads.internal.client;

public class AdSizeParcel {
}
