/* Stand-in for Google Play services Wearable: Node, a paired device (none is ever found here). */
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
