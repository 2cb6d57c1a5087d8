/* Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: DensityUtils, the screen facts the SDK reports (here the orientation). */
package app.ui;

import android.content.res.Resources;

public final class DensityUtils {
    private DensityUtils() {
    }

    /** The device's current orientation, as Configuration gives it: 1 portrait, 2 landscape, 0 undefined. */
    public static int getRotation() {
        return Resources.getSystem().getConfiguration().orientation;
    }
}
