package app.ui;

/**
 * The id checks of {@link LongValues} under the name some screens use.
 */
public final class ValueUtils {
    private ValueUtils() {
    }

    public static boolean isValid(long value) {
        return LongValues.isValid(value);
    }

    public static boolean isPositive(long value) {
        return LongValues.isPositive(value);
    }
}
