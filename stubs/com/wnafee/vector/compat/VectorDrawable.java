/*
 * Stand-in for vector-compat (com.wnafee.vector): VectorDrawable. create hands on to the support library's VectorDrawableCompat, or, for a
 * resource that is not a vector, to its ResourcesCompat; the result is wrapped so the type stays
 * VectorDrawable.
 */
package com.wnafee.vector.compat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.support.graphics.drawable.VectorDrawableCompat;

public class VectorDrawable extends InsetDrawable {

    private VectorDrawable(Drawable drawable) {
        super(drawable, 0);
    }

    public static VectorDrawable create(Resources resources, int resId) {
        Drawable drawable = null;
        try {
            drawable = VectorDrawableCompat.create(resources, resId, null);
        } catch (RuntimeException notAVector) {
            drawable = null;
        }
        if (drawable == null) drawable = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, resId, null);
        return drawable == null ? null : new VectorDrawable(drawable);
    }
}
