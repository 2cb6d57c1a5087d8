/* Stand-in for the Facebook SDK: GraphRequest and its Callback. */
package com.facebook;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
