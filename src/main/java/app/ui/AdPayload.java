/*
 * Serializable holder pairing a list position, -1 until set, with keyed extras in a HashMap;
 * getExtra returns null for an absent key.
 */
package app.ui;

import java.io.Serializable;
import java.util.HashMap;

public class AdPayload implements Serializable {

    HashMap<String, Object> extras = new HashMap<String, Object>();

    int position = -1;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }
}
