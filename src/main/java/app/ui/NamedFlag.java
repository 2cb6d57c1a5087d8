/*
 * Immutable pairing of a name with an enabled flag.
 */
package app.ui;

public final class NamedFlag {
    public final String name;
    public final boolean enabled;

    public NamedFlag(String str, boolean z) {
        this.name = str;
        this.enabled = z;
    }
}
