/*
 * Empty JsonUtils subclass: it declares no members and inherits all of its behavior.
 */
package app.ui;

public class LyricsBaseView extends JsonUtils {
	
}
