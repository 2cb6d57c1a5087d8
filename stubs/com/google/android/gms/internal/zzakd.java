/* Stand-in for a Google Play services ads internal (the name the code uses): the video blacklist an ad manager is built with. */
package com.google.android.gms.internal;

public class zzakd {
}
