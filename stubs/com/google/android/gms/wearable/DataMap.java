/* Stand-in for Google Play services Wearable: DataMap, the keyed values of a data item. */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    Map<String, Object> values() {
        return values;
    }
}
