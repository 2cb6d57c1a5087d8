/*
 * Stand-in for Fabric and Crashlytics (crash reporting): Fabric, which starts the crash-report kits (its builder and entry by the names the code
 * uses). No report leaves the device: init starts the kits here, in this process, and tells the
 * callback.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;

    private final Kit[] kits;
    private final InitializationCallback callback;

    private Fabric(Builder builder) {
        this.kits = builder.kits;
        this.callback = builder.callback;
    }

    public static Fabric init(Builder builder) {
        return init(builder.build());
    }

    /** Starts the kits of a built Fabric and tells its callback. */
    @SuppressWarnings("unchecked")
    public static Fabric init(Fabric fabric) {
        singleton = fabric;
        for (Kit kit : fabric.kits) kit.onInit();
        if (fabric.callback != null) fabric.callback.success(fabric);
        return fabric;
    }

    public static boolean isEnabled() {
        return singleton != null;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];
        private InitializationCallback callback;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits.clone();
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Builder callback(InitializationCallback callback) {
            this.callback = callback;
            return this;
        }

        public Fabric build() {
            return new Fabric(this);
        }
    }
}
