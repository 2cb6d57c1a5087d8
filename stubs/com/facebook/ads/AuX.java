/* Stand-in for the Facebook Audience Network SDK: the video ad container type (the name the code uses). */
package com.facebook.ads;

public class AuX {
}
