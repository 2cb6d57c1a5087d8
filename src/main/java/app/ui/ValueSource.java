package app.ui;

/**
 * Looks values up by key.
 */
public interface ValueSource {
    Object getValue(String key);
}
