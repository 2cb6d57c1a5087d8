package app.ui;

/**
 * An ad network of the mediation config: its name (as AdNetwork.toString() gives it) and its keys.
 */
public class NetworkSettings {

    @JsonKey(name = "name")
    private String name;

    @JsonKey(name = "keys")
    private NamedValueEntry[] keys;

    public String getName() {
        return name;
    }

    public NamedValueEntry[] getKeys() {
        return keys;
    }
}
