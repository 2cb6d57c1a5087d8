/*
 * Holds a single public key string, with no behavior.
 */
package app.ui;

public final class AppKey {
    public String key;
}
