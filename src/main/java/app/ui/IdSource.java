/*
 * Enumerates identifier sources, each with a numeric code and an enabled flag that is always true.
 */
package app.ui;

public enum IdSource {
    DeviceId(0),
    AndroidAdvertisingId(13);

    public final int code;
    public final boolean enabled;

    private IdSource(int code2) {
        this.code = code2;
        this.enabled = true;
    }
}
