/* Stand-in for Google Play services ads (AdMob): formats.NativeContentAd and its load listener (by the names the code uses). */
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd extends NativeAd {

    public interface ContentAdListener {
        void onContentAdLoaded(NativeContentAd contentAd);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract List<NativeAd.Image> getImages();

    public abstract NativeAd.Image getLogo();

    public abstract CharSequence getCallToAction();
}
