/* Stand-in for the Facebook SDK: GraphRequest and its callback (by the names the code uses). */
package com.facebook;

public class GraphRequest {
    /** GraphRequest.Callback. */
    public interface u2ca {
        /** onCompleted(GraphResponse). */
        void ˎ(GraphResponse response);
    }
}
