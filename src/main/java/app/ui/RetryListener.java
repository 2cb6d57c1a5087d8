/*
 * Single-method callback invoked to request a retry.
 */
package app.ui;

public interface RetryListener {

    void onRetry();

}
