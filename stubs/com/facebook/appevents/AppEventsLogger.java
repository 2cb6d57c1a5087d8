/* Stand-in for the Facebook SDK (app events): AppEventsLogger. No event leaves the device: logged events are dropped. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
    }

    /** logPushNotificationOpen(Bundle, String action), under the name the code calls. */
    public void sendPushEvent(Bundle payload, String action) {
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
    }
}
