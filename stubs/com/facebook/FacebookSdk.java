/*
 * Stand-in for the Facebook SDK: FacebookSdk, its initialization and logging settings. Nothing is
 * fetched from Facebook: initialization completes in this process and tells the callback on the
 * main thread.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static volatile boolean initialized;
    private static volatile boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public interface InitializeCallback {
        void onInitialized();
    }

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context, final InitializeCallback callback) {
        initialized = true;
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }
}
