/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Play services ads): a marker annotation of its internal classes. */
package app.ui;

public @interface AdsInternal {
}
