/* Stand-in for Google Play services ads mediation: MediationBannerAdapter, the interface of a mediation adapter (no adapter is ever loaded here). */
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdapter {
}
