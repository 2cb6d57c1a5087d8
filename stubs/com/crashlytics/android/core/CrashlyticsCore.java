/* Stand-in for Fabric and Crashlytics (crash reporting): CrashlyticsCore, the crash reporter's core; it tells its listener when Fabric starts it. */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private final CrashlyticsListener listener;

    private CrashlyticsCore(CrashlyticsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onInit() {
        if (listener != null) listener.onInitialized();
    }

    /** Started through the Crashlytics kit that holds it. */
    public void onInitFromKit() {
        onInit();
    }

    public static class Builder {
        private CrashlyticsListener listener;

        public Builder listener(CrashlyticsListener listener) {
            this.listener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(listener);
        }
    }
}
