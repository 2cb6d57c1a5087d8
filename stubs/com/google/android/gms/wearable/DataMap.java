/* Stand-in for Google Play services Wearable: DataMap, the keyed values of a data item (dropped: no watch is paired). */
package com.google.android.gms.wearable;

public class DataMap {
    public void putLong(String key, long value) {
    }

    public void putByteArray(String key, byte[] value) {
    }

    public void putAsset(String key, Asset value) {
    }
}
