/*
 * Reports per-source success flags, or an error code and message.
 */
package app.ui;

public interface SourceStatusListener {
    public void onStatus(final String source, final boolean success);

    public void onError(final int errorCode, final String errorMessage);
}
