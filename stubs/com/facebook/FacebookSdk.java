/*
 * Stand-in for the Facebook SDK: FacebookSdk, its initialization (logging settings are ignored). Nothing is
 * fetched from Facebook: initialization completes in this process and tells the callback on the
 * main thread.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context, final InitializeCallback callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitialized();
            }
        });
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
