/* Stand-in for Google Play services ads (AdMob): formats.NativeAppInstallAd and its load listener (by the names the code uses). */
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeAppInstallAd extends NativeAd {

    public interface AppInstallAdListener {
        void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract List<NativeAd.Image> getImages();

    public abstract NativeAd.Image getIcon();

    public abstract CharSequence getCallToAction();
}
