/*
 * Enumerates five ad format constants: banner, native, native install, video and interstitial.
 */
package app.ui;

public enum AdFormat {
	BANNER,
	NATIVE,
	NATIVE_INSTALL,
	VIDEO,
	INTERSTITIAL
}
