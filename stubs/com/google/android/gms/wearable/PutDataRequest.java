/* Stand-in for Google Play services Wearable: PutDataRequest, a data item to send (kept by no one: no watch is paired). */
package com.google.android.gms.wearable;

public class PutDataRequest {
    PutDataRequest() {
    }

    public PutDataRequest setUrgent() {
        return this;
    }
}
