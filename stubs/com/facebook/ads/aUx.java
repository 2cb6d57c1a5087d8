/* Stand-in for the Facebook Audience Network SDK: the native ad view attributes (the name the code uses). */
package com.facebook.ads;

public class aUx {
}
