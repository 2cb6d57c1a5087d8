/* Stand-in for Fabric and Crashlytics (crash reporting): CrashlyticsListener, told when the crash reporter has started (the name the code uses). */
package com.crashlytics.android.core;

public interface CrashlyticsListener {
    void onInitialized();
}
