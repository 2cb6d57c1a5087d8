package app.ui;

/**
 * Static helper only. Its calls never throw and never change state.
 */
public final class NoOpPreconditions {

    // Intentionally performs no check
    public static void checkNotNull(Object ref) {
    }
}
