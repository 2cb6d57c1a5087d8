/* Stand-in for the Facebook Audience Network SDK: the ad type that the SDK's native-ad listener (class iF, by the names the code uses) is told about. */
package com.facebook.ads;

public interface if_ {
}
