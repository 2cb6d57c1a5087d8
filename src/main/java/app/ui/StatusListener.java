package app.ui;

/**
 * The listener interface for receiving status events.
 */
public interface StatusListener {

    /**
     * onStatusChanged will be called when the current streaming provider status has changed.
     *
     * @param enabled If the provider is enabled and available
     */
    public void onStatusChanged(final boolean enabled);

    /**
     * onStatusError will be called when an error has occurred ont the current provider status.
     *
     * @param errorCode the error code
     * @param errorMessage Error message
     */
    public void onStatusError(final int errorCode, final String errorMessage);

}
