/*
 * Stand-in for the Facebook SDK (app events): the static side of AppEventsLogger (the name the code uses): the user id,
 * app activation and user properties. Nothing reaches a server: the ids are dropped, and a user
 * properties update answers with an error response, on the main thread.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

public final class IF {
    private IF() {
    }

    /** setApplicationId(String). */
    public static void ˊ(String id) {
    }

    /** setUserID(String). */
    public static void ˏ(String id) {
    }

    /** activateApp(Context, String applicationId). */
    public static void ˏ(Context context, String applicationId) {
    }

    /** updateUserProperties(Bundle, GraphRequest.Callback). */
    public static void ॱ(Bundle properties, final GraphRequest.Callback callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse());
            }
        });
    }
}
