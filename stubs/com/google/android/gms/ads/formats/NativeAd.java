/* Stand-in for Google Play services ads (AdMob): formats.NativeAd, the base of native ads, and its Image. No native ad is ever loaded here. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }

    public abstract void destroy();
}
