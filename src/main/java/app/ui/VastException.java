/*
 * A checked exception for VAST handling that carries no detail, a message, or a wrapped cause.
 */
package app.ui;

public class VastException extends Exception {
    VastException() {
    }

    public VastException(String message) {
        super(message);
    }

    public VastException(Throwable cause) {
        super(cause);
    }
}
