/*
 * Drives ScrobblerService from three sources: a player's metadata broadcast, a media session seen
 * through the notification listener, and a bound Messenger. It checks the current track, the
 * lyrics notification and the screens it opens against the local server's call counts.
 * playerBroadcast sends the broadcast, then scrobblerStart drains the queued service starts and
 * keeps the last ScrobblerService one. deliver builds the service with that intent and advances
 * the looper one second so its delayed work runs. setUp makes AsyncTasks run inline, so loading
 * has finished by the time deliver returns.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.landalor.android.activities.LyricsActivity;
import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;
import com.landalor.android.services.ScrobblerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

import app.ui.testing.Screen;

/**
 * L1/L2 a player app's song reaches ScrobblerService (its broadcast, or its media session seen by
 * the notification listener); L3/L4 the lyrics notification and the synced lyrics it opens; L6
 * other apps asking for lyrics. Each test plays another song: the service keeps the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class ScrobblerJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadowed by Robolectric, so notifications the service posts can be read back from it.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    /**
     * overrideExecutor applies to every paused AsyncTask in the test, not only the service's.
     */
    @Before
    public void setUp() {
        // The service's loading task runs where it is started (its HTTP calls reach the local server).
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A music player's "song changed" broadcast; returns the service start the receiver made. */
    private Intent playerBroadcast(String artist, String track, boolean playing) {
        // The duration and playing extras match a player's metachanged broadcast. The receiver
        // answers with a service start, not a direct call, so the start is collected afterwards.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", artist)
                .putExtra("track", track).putExtra("duration", 200000L).putExtra("playing", playing));
        return scrobblerStart();
    }

    /** The last start of ScrobblerService the app made, or null. */
    private Intent scrobblerStart() {
        // Idling first lets the receiver run. The loop then empties the whole started-service
        // queue, so starts of other services are consumed and only the last ScrobblerService
        // intent is kept. Returns null when the receiver started nothing.
        ShadowLooper.idleMainLooper();
        Intent start, found = null;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            if (start.getComponent().getClassName().equals(ScrobblerService.class.getName())) found = start;
        }
        return found;
    }

    /** ScrobblerService started as the system does with that intent, after its short delay. */
    private static void deliver(Intent start) {
        // startCommand(0, 1) passes no flags and start id 1; the one-second idle covers the
        // service's delayed handling, so the current track is set on return.
        Robolectric.buildService(ScrobblerService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void playerBroadcastMakesTheSongNowPlaying() {
        // The start must name ScrobblerService and carry the sending player's package, expected
        // here to be com.android.music.
        Intent start = playerBroadcast("Quillfeather Parade", "Kites Without Strings", true);
        assertEquals(ScrobblerService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.android.music", start.getStringExtra("app_package"));
        deliver(start);
        assertTrue(ScrobblerService.isPlaying());
        // 10002 is the id the local server returns for this title; SearchJobTest posts
        // translations against the same id.
        assertEquals(10002, MxmApplication.getCurrentTrack().getTrack().getTrackId());
        assertEquals("Kites Without Strings", MxmApplication.getCurrentTrack().getTrack().getTrackName());
    }

    @Test
    public void playerMediaSessionSeenByTheNotificationListenerReachesTheScrobbler() {
        // The listener's lookup of media sessions depends on it being enabled in secure settings,
        // so that is done before the service is created.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + MXMNotificationListenerService.class.getName());
        Robolectric.buildService(MXMNotificationListenerService.class).create();
        // The shadowed controller reports the player's package, and executeOnMetadataChanged fires
        // the registered callback as a real metadata change would.
        MediaController player = new MediaSession(app, "player").getController();
        shadowOf(player).setPackageName("com.spotify.music");
        shadowOf((MediaSessionManager) app.getSystemService(Application.MEDIA_SESSION_SERVICE)).addController(player);
        shadowOf(player).executeOnMetadataChanged(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Nova Tessaly")
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Midnight Ferry Song").build());

        // No broadcast here: the listener itself starts ScrobblerService, tagged with the
        // session's package.
        Intent start = scrobblerStart();
        assertEquals("com.spotify.music", start.getStringExtra("app_package"));
        deliver(start);
        assertEquals(10007, MxmApplication.getCurrentTrack().getTrack().getTrackId());
    }

    @Test
    public void lyricsNotificationOpensTheSyncedLyrics() {
        // Floating lyrics turned off: the song's lyrics come as a notification.
        MxmApplication.getPreferenceStore().setValue(37, false, true);
        // Delivering triggers exactly one subtitle call to the server. It then posts a
        // notification with a fixed id whose title is track, a dash, then artist.
        deliver(playerBroadcast("Quillfeather Parade", "Saltmarsh Morning", true));

        assertEquals(1, LocalServerApp.server.callCount("macro.subtitles.get"));
        Notification shown = shadowOf(notifications).getNotification(66021552);
        assertEquals("Saltmarsh Morning - Quillfeather Parade", shadowOf(shown).getContentTitle());
        assertEquals(app.getString(R.string.tap_to_show_lyrics), shadowOf(shown).getContentText());

        // The notification's saved intent opens ExternalNotificationActivity. One artist.info.get
        // call is expected once the screen has shown the lyrics and the attribution line.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        ExternalNotificationActivity lyrics = Robolectric.buildActivity(ExternalNotificationActivity.class, open).setup().get();
        Screen.await(lyrics, "Saltmarsh Morning", "Gulls are drawing circles on the water", "Salt on the paper, salt on the proof",
                "Lyrics contributed by the users of this server");
        assertEquals(1, LocalServerApp.server.callCount("artist.info.get"));
    }

    @Test
    public void pausedSongsAndSongsWithoutLyricsPostNoNotification() {
        MxmApplication.getPreferenceStore().setValue(37, false, true);
        // A broadcast without a track name starts nothing, so the start is null. A paused song is
        // delivered but makes no subtitle call. Only the playing song with a title reaches the
        // server, once.
        assertNull(playerBroadcast("Nova Tessaly", null, true));
        deliver(playerBroadcast("Nova Tessaly", "Glasshouse Weather", false));
        assertEquals(0, LocalServerApp.server.callCount("macro.subtitles.get"));
        deliver(playerBroadcast("Nova Tessaly", "Neon Tide", true));
        assertEquals(1, LocalServerApp.server.callCount("macro.subtitles.get"));
        // Only notifications whose tap opens ExternalNotificationActivity are counted, so other
        // notifications do not fail the check; Neon Tide was looked up yet must get none.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().noneMatch(n -> n.contentIntent != null
                && ExternalNotificationActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName())));
    }

    @Test
    public void otherAppsGetLyricsThroughTheMessengerAndTheShowLyricsRequest() throws Exception {
        // Built without a start command, so the request below is answered from the Messenger
        // bundle alone.
        ScrobblerService service = Robolectric.buildService(ScrobblerService.class).create().get();
        Message[] reply = new Message[1];
        Message ask = Message.obtain();
        // The reply handler runs on the main looper, so it fires only when the looper is idled.
        // Message.obtain(m) copies the reply because the looper recycles the original after
        // handleMessage returns.
        ask.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                reply[0] = Message.obtain(m);
            }
        });
        Bundle data = new Bundle();
        data.putString("artist", "The Brass Orchard Quartet");
        data.putString("track", "Harvest of Small Lights");
        data.putString("request_id", "r1");
        ask.setData(data);
        // onBind returns the service's Messenger binder; wrapping it sends ask to the service's
        // handler.
        new Messenger(service.onBind(new Intent(app, ScrobblerService.class))).send(ask);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // request_id is echoed back so a caller can match the reply; lyrics_id is the server's id
        // for the asked song.
        assertEquals("r1", reply[0].getData().getString("request_id"));
        assertEquals(10008, reply[0].getData().getLong("lyrics_id"));

        // The SHOW_LYRICS action, with no extras, shows the song just asked for through the
        // Messenger, which the service kept.
        LyricsActivity shown = Robolectric.buildActivity(LyricsActivity.class,
                new Intent("com.landalor.android.lyrify.action.SHOW_LYRICS")).setup().get();
        Screen.await(shown, "Harvest of Small Lights", "Fireflies gather where the apples fall");
    }
}
