package app.ui;

/**
 * Kinds of native ad requests.
 */
public enum AdRequestType {
    FETCH
}
