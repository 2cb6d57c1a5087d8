/*
 * Holds one public reference to ad details, with no behavior.
 */
package app.ui;

public final class AdInfo {
    public AdDetails details;
}
