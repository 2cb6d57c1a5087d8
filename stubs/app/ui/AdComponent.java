/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (AdMob): a marker annotation of its internal components. */
package app.ui;

public @interface AdComponent {
}
