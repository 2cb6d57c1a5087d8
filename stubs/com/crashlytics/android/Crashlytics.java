/*
 * Stand-in for Fabric and Crashlytics (crash reporting): Crashlytics. No report leaves the device: exceptions and log lines go to the Android log,
 * and the user and keys are kept in this process.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.concurrent.ConcurrentHashMap;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final ConcurrentHashMap<String, String> keys = new ConcurrentHashMap<String, String>();
    private static volatile String userName;
    private static volatile String userId;
    private static volatile String userEmail;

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
        userName = name;
    }

    /** setUserIdentifier(String). */
    public static void ˎ(String id) {
        userId = id;
    }

    /** setUserEmail(String). */
    public static void ˏ(String email) {
        userEmail = email;
    }

    public static void setString(String key, String value) {
        if (key == null) return;
        if (value == null) keys.remove(key);
        else keys.put(key, value);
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
