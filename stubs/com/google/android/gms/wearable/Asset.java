/* Stand-in for Google Play services Wearable: Asset, binary data attached to a data item. */
package com.google.android.gms.wearable;

public class Asset {
    private Asset() {
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) throw new IllegalArgumentException("Asset data cannot be null");
        return new Asset();
    }
}
