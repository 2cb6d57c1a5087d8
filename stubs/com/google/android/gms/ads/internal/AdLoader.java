/*
 * Stand-in for a Google Play services ads internal (under the name the code uses): AdLoader, the ad
 * manager built for one ad unit (placement) by the ad manager factory. It is the ad manager
 * stand-in (app.ui.AdManager) for that unit: the stand-in network serves no ad, so it loads none.
 * The factory in app.ui imports it by name, because app.ui.AdLoader is the app's own callback
 * router.
 */
package com.google.android.gms.ads.internal;

import android.content.Context;

import com.google.android.gms.ads.internal.client.AdSizeParcel;
import com.google.android.gms.internal.zzakd;

import app.ui.AdManager;
import app.ui.AdTracker;
import app.ui.MXMAdManager;

public class AdLoader extends AdManager {
    public AdLoader(Context context, AdSizeParcel adSize, String adUnitId, MXMAdManager adSettings, zzakd videoBlacklist, AdTracker adTracker) {
    }
}
