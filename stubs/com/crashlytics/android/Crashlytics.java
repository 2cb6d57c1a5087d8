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

    /** log(String). */
    public static void ˋ(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /** setUserName(String). */
    public static void ॱ(String name) {
    }

    /** setUserIdentifier(String). */
    public static void ˎ(String id) {
    }

    /** setUserEmail(String). */
    public static void ˏ(String email) {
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
