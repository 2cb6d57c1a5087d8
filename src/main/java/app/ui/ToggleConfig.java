/*
 * JSON-mapped toggle that keeps the "enabled" value as a string.
 */
package app.ui;

public class ToggleConfig {
	@JsonKey(name = "enabled")
	private String enabled;

	@Override
	public String toString() {
		return "ClassPojo [enabled = " + enabled + "]";
	}
}
