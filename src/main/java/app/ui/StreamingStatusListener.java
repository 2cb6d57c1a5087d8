package app.ui;

/**
 * The listener interface for receiving streamingStatus events.
 */
public interface StreamingStatusListener {

    /**
     * onStreamingChanged will be called when the current streaming provider status has changed.
     *
     * @param changed If streaming changed
     */
    public void onStreamingChanged(final boolean changed);

    /**
     * onStreamingError will be called when an error has occurred ont the current provider status.
     *
     * @param error the error
     * @param errorMessage Error message
     */
    public void onStreamingError(final int error, final String errorMessage);

}
