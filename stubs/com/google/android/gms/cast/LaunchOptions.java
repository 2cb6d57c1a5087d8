/* Stand-in for Google Play services Cast: LaunchOptions for launching the receiver app. */
package com.google.android.gms.cast;

public class LaunchOptions {
    public void setRelaunchIfRunning(boolean relaunchIfRunning) {
    }
}
