/*
 * Stand-in for the Facebook SDK (app events): AppEventsLogger. No event leaves the device: logged events are dropped.
 * Its statics (the user id, app activation and user properties) reach no server either: the ids are dropped, and a user
 * properties update answers with an error response, on the main thread.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
    }

    public void logPushNotificationOpen(Bundle payload, String action) {
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
    }

    public static void setUserID(String id) {
    }

    public static void activateApp(Context context, String applicationId) {
    }

    public static void updateUserProperties(Bundle properties, final GraphRequest.Callback callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse());
            }
        });
    }
}
