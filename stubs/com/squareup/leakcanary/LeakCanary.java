/* Stand-in for LeakCanary: LeakCanary's entry (as in its no-op build): there is no analyzer process, and install gives the disabled watcher. */
package com.squareup.leakcanary;

import android.app.Application;
import android.content.Context;

public final class LeakCanary {
    private LeakCanary() {
    }

    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }

    public static RefWatcher install(Application application) {
        return RefWatcher.DISABLED;
    }
}
