package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.landalor.android.services.ScrobblerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** B7: the floating lyrics over other apps, started from the floating lyrics notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class FloatingJobTest {

    @After
    public void closeFloating() {
        FloatingHelper.hide(RuntimeEnvironment.getApplication());
    }

    /** The floating lyrics notification (UltronService) and the scrobbler its tap starts. */
    static ScrobblerService tapFloatingNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(UltronService.class, new Intent(app, UltronService.class).setAction("UltronService.START"))
                .create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.tap_to_show_floatinglyrics), shadowOf(n).getContentText().toString());
        ScrobblerService scrobbler = Robolectric.buildService(ScrobblerService.class, shadowOf(n.contentIntent).getSavedIntent())
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return scrobbler;
    }

    @Test
    public void notificationTapPutsTheLyricsBubbleOverOtherAppsAndATapOpensIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ScrobblerService scrobbler = tapFloatingNotification();
        assertTrue(FloatingHelper.isShowing());
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(FloatingHelper.floatingWindow));
        assertNotNull("the scrobbler stays in the foreground with its notification", shadowOf(scrobbler).getLastForegroundNotification());

        FloatingHelper.floatingWindow.findViewById(R.id.floating_bubble).performClick();
        assertEquals(View.VISIBLE, FloatingHelper.floatingWindow.findViewById(R.id.floating_window).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unknown_track_name),
                ((TextView) FloatingHelper.floatingWindow.findViewById(R.id.floating_window_title)).getText().toString());
    }

    @Test
    public void withoutOverlayPermissionNoWindowIsDrawnAndTheNotificationAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        tapFloatingNotification();
        assertFalse(FloatingHelper.isShowing());
        Application app = RuntimeEnvironment.getApplication();
        Notification ask = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2348900);
        assertEquals(app.getString(R.string.floating_info_page_permission_title), shadowOf(ask).getContentText().toString());
        assertEquals(FloatingPermissionActivity.class.getName(),
                shadowOf(ask.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
