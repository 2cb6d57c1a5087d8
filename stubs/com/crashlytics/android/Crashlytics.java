/*
 * Stand-in for Fabric and Crashlytics (crash reporting): Crashlytics. No report leaves the device: exceptions and log lines go to the Android log,
 * and the user and keys are dropped.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onInit() {
        if (core != null) core.onInitFromKit();
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Logged exception", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void setUserName(String name) {
    }

    public static void setUserIdentifier(String id) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setString(String key, String value) {
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
