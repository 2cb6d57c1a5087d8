/*
 * Holds a name/value string pair read from the JSON keys name and value; toString prints both.
 */
package app.ui;

public class NamedValue {

	@JsonKey(name = "name")
	private String name;

	@JsonKey(name = "value")
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ClassPojo [name = " + name + ", value = " + value + "]";
	}

}
