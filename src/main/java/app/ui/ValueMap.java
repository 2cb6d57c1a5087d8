/*
 * Deprecated ValueSource backed by a private HashMap; getValue returns the mapped object, or null
 * for an absent key.
 */
package app.ui;

import java.util.HashMap;

@Deprecated
public final class ValueMap implements ValueSource {
    private final HashMap<String, Object> values = new HashMap<>();

    public final Object getValue(String key) {
        return this.values.get(key);
    }
}
