/*
 * Declares a single-method callback that receives one string result.
 */
package app.ui;

public interface Callback
{
    void onResult(final String p0);
}
