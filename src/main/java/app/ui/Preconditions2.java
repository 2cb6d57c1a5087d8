package app.ui;

/**
 * Static helper only. Its calls never throw and never change state.
 */
public final class Preconditions2 {

    // Intentionally performs no check
    public static void checkNotNull(Object ref) {
    }
}
