package app.ui;

/**
 * A value that may be missing: the outcome of a fetch or a reflective lookup in the Moat bridge.
 */
public final class Result<T> {

    private static final Result<?> FAILURE = new Result<Object>(null, false);

    private final T value;
    private final boolean success;

    private Result(T value, boolean success) {
        this.value = value;
        this.success = success;
    }

    public static <T> Result<T> success(T value) {
        return new Result<T>(value, true);
    }

    @SuppressWarnings("unchecked")
    public static <T> Result<T> failure() {
        return (Result<T>) FAILURE;
    }

    /** The value, or the given default for a failure. */
    public T resolve(T defaultValue) {
        return success ? value : defaultValue;
    }
}
