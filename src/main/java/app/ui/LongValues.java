package app.ui;

/**
 * The "no id" marker of track, album and audio ids, and the checks against it.
 */
public final class LongValues {
    private static final long INVALID = -1L;

    private LongValues() {
    }

    public static long invalidValue() {
        return INVALID;
    }

    /** True for any id other than the "no id" marker. */
    public static boolean isValid(long value) {
        return value != INVALID;
    }

    public static boolean isPositive(long value) {
        return value > 0;
    }
}
