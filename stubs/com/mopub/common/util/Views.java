/* Stand-in for MoPub's utilities: Views. */
package com.mopub.common.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class Views {
    private Views() {
    }

    public static void removeFromParent(View view) {
        if (view == null) return;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
    }
}
