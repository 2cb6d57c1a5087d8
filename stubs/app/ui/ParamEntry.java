/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (ad-SDK tracking model): ParamEntry, one id parameter. */
package app.ui;

public class ParamEntry {
    public int code;
    public String value;
}
