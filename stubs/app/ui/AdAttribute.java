/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (ad-SDK JSON model): AdAttribute, a named value of an ad. */
package app.ui;

public class AdAttribute {
    public String name;
    public String value;
}
