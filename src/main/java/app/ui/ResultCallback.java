package app.ui;

/**
 * Result of an asynchronous streaming (Spotify) request: the value, or an error code and
 * message.
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(int code, String message);
}
