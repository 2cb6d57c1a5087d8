package app.ui;

import android.graphics.PorterDuff;
import android.os.Build;

/** Reads the tintMode attribute values (android:tintMode enum) into PorterDuff modes. */
public final class TintModeHelper {

    private TintModeHelper() {
    }

    /** The attribute's enum value to a mode; unknown values (e.g. -1, absent) give defaultMode. */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? PorterDuff.Mode.ADD : defaultMode;
            default:
                return defaultMode;
        }
    }
}
