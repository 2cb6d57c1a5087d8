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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * B7: the floating lyrics over other apps: the song a player app plays, with its lyrics from the
 * API server, in the floating window (opened by itself, from the floating lyrics notification of
 * UltronService, or from the song's notification).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class FloatingJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // The scrobbler's loading task runs where it is started (its HTTP calls reach the local server).
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(ScrobblerService.class, "lastScrobbledTrackId", -1L);
    }

    @After
    public void closeFloating() {
        FloatingHelper.hide(app);
    }

    /** A music player's "song changed" broadcast, handed to the scrobbler (a new one if null) after its short delay. */
    private ScrobblerService play(ScrobblerService scrobbler, String track) {
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Quillfeather Parade")
                .putExtra("track", track).putExtra("duration", 200000L).putExtra("playing", true));
        ShadowLooper.idleMainLooper();
        Intent start;
        do start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(ScrobblerService.class.getName()));
        if (scrobbler == null) scrobbler = Robolectric.buildService(ScrobblerService.class, start).create().get();
        scrobbler.onStartCommand(start, 0, 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return scrobbler;
    }

    private static String shown(int id) {
        return ((TextView) FloatingHelper.floatingWindow.findViewById(id)).getText().toString();
    }

    @Test
    public void theFloatingNotificationOpensTheBubbleAndThePlayerSongShowsInItWithItsLyrics() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(UltronService.class, new Intent(app, UltronService.class).setAction("UltronService.START"))
                .create().startCommand(0, 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.tap_to_show_floatinglyrics), shadowOf(n).getContentText().toString());
        ScrobblerService scrobbler = Robolectric.buildService(ScrobblerService.class, shadowOf(n.contentIntent).getSavedIntent())
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FloatingHelper.isShowing());
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(FloatingHelper.floatingWindow));
        assertEquals(app.getString(R.string.unknown_track_name), shown(R.id.floating_window_title));

        play(scrobbler, "Saltmarsh Morning");
        assertEquals(1, LocalServerApp.server.callCount("macro.subtitles.get"));
        FloatingHelper.floatingWindow.findViewById(R.id.floating_bubble).performClick();
        assertEquals(View.VISIBLE, FloatingHelper.floatingWindow.findViewById(R.id.floating_window).getVisibility());
        assertEquals("Saltmarsh Morning", shown(R.id.floating_window_title));
        assertEquals("Quillfeather Parade", shown(R.id.floating_window_artist));
        assertTrue(shown(R.id.floating_window_lyrics).startsWith("Gulls are drawing circles on the water\n"));
        Notification status = shadowOf(scrobbler).getLastForegroundNotification();
        assertEquals("Saltmarsh Morning - Quillfeather Parade", shadowOf(status).getContentTitle());
    }

    @Test
    public void withStayAwakeOffTheSongComesAsANotificationWhoseTapOpensItsLyricsOverOtherApps() {
        ShadowSettings.setCanDrawOverlays(true);
        FloatingHelper.UserPrefs.setKeepScreen(app, false);
        play(null, "Kites Without Strings");
        assertFalse(FloatingHelper.isShowing());
        Notification song = shadowOf(notifications).getNotification(66021552);
        assertEquals("Kites Without Strings - Quillfeather Parade", shadowOf(song).getContentTitle());

        Robolectric.buildService(ScrobblerService.class, shadowOf(song.contentIntent).getSavedIntent()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(FloatingHelper.isShowing());
        assertEquals(View.VISIBLE, FloatingHelper.floatingWindow.findViewById(R.id.floating_window).getVisibility());
        assertEquals("Kites Without Strings", shown(R.id.floating_window_title));
        assertTrue(shown(R.id.floating_window_lyrics).startsWith("We ran up the hill with our kites in the wind\n"));
    }

    @Test
    public void withoutOverlayPermissionNoWindowIsDrawnAndTheSongsNotificationAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        play(null, "Saltmarsh Morning");
        assertFalse(FloatingHelper.isShowing());
        Notification ask = shadowOf(notifications).getNotification(2348900);
        assertEquals("Saltmarsh Morning - Quillfeather Parade", shadowOf(ask).getContentTitle());
        assertEquals(app.getString(R.string.floating_info_page_permission_title), shadowOf(ask).getContentText().toString());
        assertEquals(FloatingPermissionActivity.class.getName(),
                shadowOf(ask.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
