package app.ui;

/**
 * An asset (text, image, ...) of a native ad.
 */
public class NativeAsset {
}
