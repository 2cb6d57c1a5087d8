/* Stand-in for Google Play services Cast: LaunchOptions for launching the receiver app. */
package com.google.android.gms.cast;

public class LaunchOptions {
    private boolean relaunchIfRunning;

    public void setRelaunchIfRunning(boolean relaunchIfRunning) {
        this.relaunchIfRunning = relaunchIfRunning;
    }

    public boolean getRelaunchIfRunning() {
        return relaunchIfRunning;
    }
}
