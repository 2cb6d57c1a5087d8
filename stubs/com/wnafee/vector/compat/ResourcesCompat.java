/* Stand-in for vector-compat (com.wnafee.vector): ResourcesCompat.getDrawable, which hands on to the support library's AppCompatResources (vectors included). */
package com.wnafee.vector.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

public class ResourcesCompat {
    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
