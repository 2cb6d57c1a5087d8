/*
 * Callback interface with a single no-argument completion notification.
 */
package app.ui;

public interface CompletionListener {
	void onComplete();
}
