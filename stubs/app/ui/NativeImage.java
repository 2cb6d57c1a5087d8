/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style native ad): NativeImage, an image asset. */
package app.ui;

public class NativeImage {
}
