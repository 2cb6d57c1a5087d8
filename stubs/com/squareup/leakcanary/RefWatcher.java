/* Stand-in for LeakCanary: RefWatcher. No heap is analysed here (as in LeakCanary's no-op build): watch does nothing. */
package com.squareup.leakcanary;

public class RefWatcher {
    public static final RefWatcher DISABLED = new RefWatcher();

    private RefWatcher() {
    }

    public void watch(Object watchedReference) {
    }
}
