/* Stand-in for the Facebook SDK: GraphResponse, the answer to a Graph API request (here always an error: there is no Graph API to ask). */
package com.facebook;

public class GraphResponse {
}
