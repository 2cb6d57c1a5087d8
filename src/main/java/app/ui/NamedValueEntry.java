package app.ui;

/**
 * One item of a network's key list, wrapping a name/value pair.
 */
public class NamedValueEntry {

    @JsonKey(name = "key")
    private NamedValue namedValue;

    public NamedValue getNamedValue() {
        return namedValue;
    }
}
