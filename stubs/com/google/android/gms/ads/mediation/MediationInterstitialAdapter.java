/* Stand-in for Google Play services ads mediation: MediationInterstitialAdapter, the interface of a mediation adapter (no adapter is ever loaded here). */
package com.google.android.gms.ads.mediation;

public interface MediationInterstitialAdapter {
}
