/*
 * Robolectric tests for the floating lyrics window, driven through the app's real broadcasts,
 * services and notifications against the local API server of LocalServerApp. setUp must finish
 * before each test: it runs background tasks inline, resets the scrobbler's static track id,
 * applies the server config and joins the init threads. Each test then starts the scrobbler with a
 * player broadcast or a notification's saved intent and reads the window through the static
 * FloatingHelper.floatingWindow. closeFloating hides that window after every test, because the
 * static field would otherwise carry one test's window into the next.
 */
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

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.services.ScrobblerService;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

import org.json.JSONObject;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * B7: the floating lyrics over other apps: the song a player app plays, with its lyrics from the
 * API server, in the floating window (opened by itself, from the floating lyrics notification of
 * UltronService, or from the song's notification).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class FloatingJobTest {
    /**
     * The Robolectric application, shared by every helper and test in this class.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used through its shadow to read the notifications the services posted.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // The scrobbler's loading task runs where it is started (its HTTP calls reach the local server).
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static fields outlive one test in the same JVM, so the scrobbler's remembered track id
        // is set back to -1 before each test.
        ReflectionHelpers.setStaticField(ScrobblerService.class, "lastScrobbledTrackId", -1L);
        // The app, opened once, has applied the server's config: the floating ads on, with their retry limit.
        SearchJobTest.appStarted();
        // Blocks until the applied config reports the floating bubbles as enabled, so the tests
        // never see the defaults.
        Screen.until(() -> ConfigManager.getFloatingBubblesConfig().isEnabled());
        // Runs work the start posted to the main thread before the init threads are joined.
        ShadowLooper.idleMainLooper();
        // Waits for every live thread whose name ends in "InitThread", so their setup is done
        // before a test touches the app.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().endsWith("InitThread")) t.join();
        }
    }

    @After
    public void closeFloating() {
        // Removes the window so the static floatingWindow does not leak into the next test.
        FloatingHelper.hide(app);
    }

    /** A music player's "song changed" broadcast, handed to the scrobbler (a new one if null) after its short delay. */
    private ScrobblerService play(ScrobblerService scrobbler, String track, long durationMs) {
        // The extras follow the stock music player's broadcast: artist, track, duration in ms and
        // the playing flag.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Quillfeather Parade")
                .putExtra("track", track).putExtra("duration", durationMs).putExtra("playing", true));
        // Lets the registered receiver handle the broadcast and queue its service start.
        ShadowLooper.idleMainLooper();
        // Drains the queue of started services until the scrobbler's intent; if none is queued,
        // getNextStartedService returns null and the test fails with a NullPointerException.
        Intent start;
        do start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(ScrobblerService.class.getName()));
        // Passing an existing scrobbler keeps one service instance across songs, as the first test
        // does after the notification created it.
        if (scrobbler == null) scrobbler = Robolectric.buildService(ScrobblerService.class, start).create().get();
        // Delivered with flags 0 and start id 2, as the second start of a running service.
        scrobbler.onStartCommand(start, 0, 2);
        // Advances the main looper's clock by one second so the delayed work runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return scrobbler;
    }

    /**
     * Reads the text of a view in the floating window; the id must belong to a TextView there, or
     * the cast throws.
     */
    private static String shown(int id) {
        return ((TextView) FloatingHelper.floatingWindow.findViewById(id)).getText().toString();
    }

    @Test
    public void theFloatingNotificationOpensTheBubbleAndThePlayerSongShowsInItWithItsLyrics() throws Exception {
        // Grants the overlay permission so the window may be drawn.
        ShadowSettings.setCanDrawOverlays(true);
        // Starting UltronService with its START action posts the floating lyrics notification read
        // below.
        Robolectric.buildService(UltronService.class, new Intent(app, UltronService.class).setAction("UltronService.START"))
                .create().startCommand(0, 1);
        // That notification is the first one posted in this test.
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.tap_to_show_floatinglyrics), shadowOf(n).getContentText().toString());
        // Building the scrobbler from the notification's saved content intent stands in for the
        // tap on it.
        ScrobblerService scrobbler = Robolectric.buildService(ScrobblerService.class, shadowOf(n.contentIntent).getSavedIntent())
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FloatingHelper.isShowing());
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The window must be attached to the WindowManager, not only flagged as showing.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(FloatingHelper.floatingWindow));
        // With no song played yet, the title is the unknown-track string.
        assertEquals(app.getString(R.string.unknown_track_name), shown(R.id.floating_window_title));

        play(scrobbler, "Saltmarsh Morning", 212000L);
        // Exactly one lyrics request reached the server for this song.
        assertEquals(1, LocalServerApp.server.callCount("macro.subtitles.get"));
        // Tapping the bubble expands it into the full window.
        FloatingHelper.floatingWindow.findViewById(R.id.floating_bubble).performClick();
        assertEquals(View.VISIBLE, FloatingHelper.floatingWindow.findViewById(R.id.floating_window).getVisibility());
        assertEquals("Saltmarsh Morning", shown(R.id.floating_window_title));
        assertEquals("Quillfeather Parade", shown(R.id.floating_window_artist));
        // The song's synced lines (its subtitle), one a line.
        assertEquals("Gulls are drawing circles on the water\nGrey light folding over every roof\n"
                + "I keep your letter in my coat pocket\nSalt on the paper, salt on the proof\n"
                + "Oh, saltmarsh morning, carry me home\nOver the reeds where the low winds roam\n"
                + "Oh, saltmarsh morning, carry me home", shown(R.id.floating_window_lyrics));
        // The scrobbler runs in the foreground, and its notification titles the song as "track -
        // artist".
        Notification status = shadowOf(scrobbler).getLastForegroundNotification();
        assertEquals("Saltmarsh Morning - Quillfeather Parade", shadowOf(status).getContentTitle());
        // The display is tracked as the scrobbler's ("t:lyrics..."), and reaches the server's events.
        // (Batched, as the server's config asks: the flush its alarm sends sends them.)
        StartedServices.run(AnalyticsService.class, EventsIntentService.class);
        // The forced flush queues another events service start, which the next line runs.
        EventsIntentService.sendFlush(app, true);
        StartedServices.run(EventsIntentService.class);
        assertTrue(postedEvents().contains("t:lyrics.tzero.scrobbler"));
        // The window's ads asked the floating placements, got no fill and stopped at the server's retry limit.
        Map<String, Long> blocked = ReflectionHelpers.getField(NativeAdFetcher.getInstance(app), "retryBlockedUntil");
        assertTrue(blocked.containsKey(NativeAdFetcher.getInstance(app).getPlacementName(AdPlacement.FLOATING_BUBBLE)));
        assertTrue(blocked.containsKey(NativeAdFetcher.getInstance(app).getPlacementName(AdPlacement.FLOATING_FOOTER)));

        // "More" opens the menu over other apps; its "open in app" opens the song's lyrics screen.
        FloatingHelper.floatingWindow.findViewById(R.id.floating_window_more).performClick();
        // Gives the menu, which opens in its own overlay window, time to be added.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View menu = null;
        // Scans every attached window for the one holding the open-in-app item; if none does, menu
        // stays null and the next assertion throws.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.bottom_sheet_floating_more_open_in_app) != null) menu = window;
        }
        assertTrue(Screen.texts(menu).containsAll(List.of(app.getString(R.string.bottom_sheet_open_in_app),
                app.getString(R.string.bottom_sheet_add_favorite), app.getString(R.string.menu_item_label_share))));
        menu.findViewById(R.id.bottom_sheet_floating_more_open_in_app).performClick();
        // The opened lyrics screen must show the song title and one of its lyric lines.
        Screen.await(Screen.opened(ExternalNotificationActivity.class), "Saltmarsh Morning", "Grey light folding over every roof");
    }

    /** The names of the events the server received one by one (event.post). */
    private static List<String> postedEvents() throws Exception {
        // The local server's store keeps each received event in a private map, read here by
        // reflection.
        Map<String, JSONObject> received = ReflectionHelpers.getField(LocalServerApp.server.getStore(), "events");
        List<String> posted = new ArrayList<>();
        // Only the api_method name of each event is kept; the map's order is kept too, and the
        // tests check membership only.
        for (JSONObject event : received.values()) posted.add(event.getString("api_method"));
        return posted;
    }

    @Test
    public void withStayAwakeOffTheSongComesAsANotificationWhoseTapOpensItsLyricsOverOtherApps() {
        // Permission is granted here, so only the keep-screen preference keeps the window closed.
        ShadowSettings.setCanDrawOverlays(true);
        // Turns the stay-awake preference off before the song plays.
        FloatingHelper.UserPrefs.setKeepScreen(app, false);
        play(null, "The Cartographer's Dream", 241000L);
        assertFalse(FloatingHelper.isShowing());
        // With the window closed, the song comes as a notification under this id.
        Notification song = shadowOf(notifications).getNotification(66021552);
        assertEquals("The Cartographer's Dream - Quillfeather Parade", shadowOf(song).getContentTitle());

        // Starting the scrobbler from that notification's saved intent stands in for the tap.
        Robolectric.buildService(ScrobblerService.class, shadowOf(song.contentIntent).getSavedIntent()).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(FloatingHelper.isShowing());
        assertEquals(View.VISIBLE, FloatingHelper.floatingWindow.findViewById(R.id.floating_window).getVisibility());
        assertEquals("The Cartographer's Dream", shown(R.id.floating_window_title));
        // A song without synced lyrics: its plain lyrics as they are.
        assertEquals("She drew the rivers before they were there\nInk on her fingers and chalk in her hair\n"
                + "Every island she named for a friend\nEvery road had a door at the end", shown(R.id.floating_window_lyrics));
    }

    @Test
    public void aSongTheFloatingMusicIdHearsGoesToTheScrobblerAtThePlaceItWasHeard() {
        // Sets the floating music id off before its result is broadcast.
        FloatingHelper.setMusicIdActive(app, false);
        // A hand-built match whose track and lyrics share id 200, with one line of lyric body.
        ModelTrack match = new ModelTrack();
        match.setTrack(new MXMCoreTrack(200));
        match.setLyrics(new MXMCoreLyrics(200));
        match.getLyrics().setBody("Gulls are drawing circles on the water");
        // Heard 60 s into the song.
        app.sendBroadcast(new Intent(MusicIdService.GN_REQUEST_RESULT).setPackage(app.getPackageName()).putExtra("ModelTrackParam", match)
                .putExtra("MXMFingerprintParamObject", new MXMFingerprint(new AcrCloudMetadata("{\"music\":[{\"play_offset_ms\":60000}]}"))));
        // Lets the receiver handle the result and queue the scrobbler's start.
        ShadowLooper.idleMainLooper();
        Intent start;
        do start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(ScrobblerService.class.getName()));
        // Defaults to -1 when the extra is missing, which fails the range check.
        long position = start.getLongExtra("external_scrobbler_event_position", -1);
        // The position must be at least the 60000 ms heard offset and less than 10 s past it; the
        // message shows the actual value.
        assertTrue(position + " ms", position >= 60000 && position < 70000);
    }

    @Test
    public void withoutOverlayPermissionNoWindowIsDrawnAndTheSongsNotificationAsksForIt() {
        // Without the overlay permission no window may be drawn.
        ShadowSettings.setCanDrawOverlays(false);
        play(null, "Saltmarsh Morning", 200000L);
        assertFalse(FloatingHelper.isShowing());
        // The permission request comes as the song's notification under this id.
        Notification ask = shadowOf(notifications).getNotification(2348900);
        assertEquals("Saltmarsh Morning - Quillfeather Parade", shadowOf(ask).getContentTitle());
        assertEquals(app.getString(R.string.floating_info_page_permission_title), shadowOf(ask).getContentText().toString());
        // Its tap opens the permission screen.
        assertEquals(FloatingPermissionActivity.class.getName(),
                shadowOf(ask.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
