/* Stand-in for Google Play services Wearable: PutDataMapRequest, a data item built from a DataMap. */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest() {
    }

    public static PutDataMapRequest create(String path) {
        if (path == null || !path.startsWith("/")) throw new IllegalArgumentException("A data item path must start with '/'");
        return new PutDataMapRequest();
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest();
    }
}
