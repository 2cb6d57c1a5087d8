/* Stand-in for the Facebook Audience Network SDK: AdChoicesView, the AdChoices badge of a native ad. */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
    }
}
