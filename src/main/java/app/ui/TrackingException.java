/*
 * Checked exception that carries an optional message and no extra state.
 */
package app.ui;

public class TrackingException extends Exception {

    public TrackingException() {
        super();
    }

    public TrackingException(String message) {
        super(message);
    }
}
