/* Stand-in for MoPub's utilities: Dips, density-independent pixels to pixels. */
package com.mopub.common.util;

import android.content.Context;

public final class Dips {
    private Dips() {
    }

    public static float asFloatPixels(float dips, Context context) {
        return dips * context.getResources().getDisplayMetrics().density;
    }

    public static int asIntPixels(float dips, Context context) {
        return (int) (asFloatPixels(dips, context) + 0.5f);
    }
}
