/* Stand-in for a Google Play services ads internal (the name the code uses): the ad size parcel a loader is built with. */
package com.google.android.gms.internal;

public class zzjn {
}
