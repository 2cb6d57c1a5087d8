package app.ui;

import android.graphics.Typeface;

/**
 * Data Class that holds light information on a paragraph's style settings
 *
 */
public class TextStyle{
	/**
	 * Plain package-level fields with no defaults beyond Java's zero, false and null.
	 */
	Typeface regularTypeface, boldTypeface;
	int textSize;
	int gravity;
	int textAlign;
	int paddingLeft, paddingTop, paddingRight, paddingBottom;
	int lineSpacing;
	int maxLines;
	boolean underlined;
	int ellipsize;
}
