/*
 * Tests that a push message, delivered the way the system delivers it, leads through
 * GcmIntentService to a notification whose tap opens the lyrics screen. It also tests that turning
 * push notifications off makes the same push show nothing. push builds the broadcast, and deliver
 * resolves it to the single matching receiver, sends it and drains the main looper. notifications
 * returns the manager whose shadow records what was posted. Each test delivers before running
 * GcmIntentService, because the receiver is what queues that service.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** B4: a push message reaches the app, which notifies; tapping the notification opens the lyrics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class PushJobTest {

    /**
     * Builds the push broadcast. The category set to the app's package name is part of what the
     * package manager matches in deliver. Extras as they stand: ty takes the type argument, t the
     * title argument, and s and tr carry fixed values.
     */
    static Intent push(String type, String title) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("v", "2").putExtra("ty", type).putExtra("t", title).putExtra("s", "New lyrics for you")
                .putExtra("tr", "10001");
    }

    /** Delivers a push as the system does: to the receiver the package manager resolves for it (category included). */
    static void deliver(Intent push) {
        // Querying first, rather than broadcasting to everyone, checks that the manifest declares
        // a receiver for this action and category; the assertion fails if none or several match.
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(push, 0);
        assertEquals(1, receivers.size());
        ActivityInfo receiver = receivers.get(0).activityInfo;
        // An explicit component and an ordered broadcast mimic the system's delivery. Idling the
        // main looper afterwards runs the receiver before callers look at started services.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(push.setClassName(receiver.packageName, receiver.name), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newLyricsPushIsNotifiedAndItsTapOpensTheLyrics() throws Exception {
        // The receiver only queues GcmIntentService; running that service is what posts the
        // notification, so the notification list is read after the run.
        deliver(push("nl", "Saltmarsh Morning"));
        assertEquals(1, StartedServices.run(GcmIntentService.class));
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Saltmarsh Morning", shadowOf(n).getContentTitle().toString());

        // The notification's content intent is replayed as the starting intent, so the activity
        // gets the extras a tap would deliver. Its lyrics load asynchronously, hence the wait for
        // the line view.
        PushNotificationActivity lyrics = Robolectric.buildActivity(PushNotificationActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Screen.until(() -> lyrics.findViewById(R.id.stark_list_line) != null);
        assertEquals("Gulls are drawing circles on the water",
                ((TextView) lyrics.findViewById(R.id.stark_list_line)).getText().toString());
    }

    @Test
    public void withPushNotificationsTurnedOffAPushShowsNothing() throws Exception {
        // With extras disabled, the push still reaches the receiver and the service is still run;
        // only the notification is missing.
        MxmApplication.getPreferenceStore().disableExtras();
        deliver(push("nl", "Saltmarsh Morning"));
        assertEquals(1, StartedServices.run(GcmIntentService.class));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
