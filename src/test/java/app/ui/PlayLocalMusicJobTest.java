/*
 * Drives the music player end to end under Robolectric. Each test installs a fake media store with
 * two tracks from one album and binds a real MediaPlaybackService. Playback then starts either by
 * tapping through the home screen or by calling playTracks directly. Assertions read back the
 * service's state (isPlaying, getTrackName), the PlblActivity screen's texts, the notification
 * posted under id 1, and call counts on LocalServerApp's local server. Broadcasts, notification
 * intents and timed playback only take effect once the main looper runs, so actions are followed
 * by an idle call before the assertion that depends on them.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.service.TrackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/**
 * P3: a song tapped in My Music plays in the player service and the player screen shows it with
 * its synced lyrics from the API server; the notification and the media buttons control it, as
 * far as the headset options (My Music options) let unplugging, plugging in and the buttons do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class PlayLocalMusicJobTest {
    /**
     * The bound service whose state the playback assertions read after each broadcast or
     * notification action.
     */
    private MediaPlaybackService player;
    private FakeMediaStore store;
    /**
     * Media store ids of the two library tracks, 212 s and 198 s long; the tests queue them in
     * this order.
     */
    private long first, second;

    @Before
    public void library() {
        store = FakeMediaStore.install();
        // The last argument is the length in seconds: 212 s is what the player screen shows as
        // 3:32, and what the end-of-track test waits past.
        first = store.addTrack("Saltmarsh Morning", "Quillfeather Parade", "Lanterns Over Saltmarsh", "Folk", 212);
        second = store.addTrack("Kites Without Strings", "Quillfeather Parade", "Lanterns Over Saltmarsh", "Folk", 198);
        // Bound after the tracks are in the store.
        player = BoundService.create(MediaPlaybackService.class);
    }

    @Test
    public void aTappedSongPlaysWithItsSyncedLyrics() throws Exception {
        // Reaches the song through the SONGS tab; tapping its title both starts playback and
        // starts the player screen.
        MainActivity home = HomeScreenTest.launch();
        Screen.click(home, "SONGS");
        Screen.click(home, "Saltmarsh Morning");
        Intent screen = shadowOf(home).getNextStartedActivity();
        assertEquals(PlblActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(player.isPlaying());
        // Robolectric records a started activity without launching it, so the screen is built from
        // the captured intent.
        PlblActivity plbl = Robolectric.buildActivity(PlblActivity.class, screen).setup().get();
        // Waits until the synced lyric line from the local server, the title, the artist and the
        // 212 s length formatted as 3:32 are all on screen.
        Screen.await(plbl, "Gulls are drawing circles on the water", "Saltmarsh Morning", "Quillfeather Parade", "3:32");
        // With a song and its lyrics shown, the action bar is expected to be fully opaque.
        assertEquals(1f, plbl.getMXMActionBar().getAlpha(), 0f);
        // Playback also posts the player notification, whose title must be the playing song.
        Notification shown = notification();
        assertEquals("Saltmarsh Morning", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theDisplayModeButtonOpensTheSheetOfLyricsStyles() throws Exception {
        // Playback is started straight through the helper instead of by tapping.
        SpotifyHelper.playTracks(RuntimeEnvironment.getApplication(), new long[]{first}, 0);
        PlblActivity plbl = Screen.opened(PlblActivity.class);
        Screen.await(plbl, "Gulls are drawing circles on the water");
        plbl.findViewById(R.id.fragment_lyrics_display_mode).performClick();
        // The sheet appears after a delayed step, so the looper is run one second ahead before its
        // title is looked for.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Screen.shows(plbl.getString(R.string.lyrics_bs_title)));
    }

    @Test
    public void thePlayerScreenAsksTheServerForTheArtistOfASongTheWidgetLoaded() throws Exception {
        // Robolectric's shadow widget manager inflates the widget layout so its texts can be read.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // createWidgets returns the ids of the widgets it made; one is asked for, so [0] is its
        // id.
        int widget = widgets.createWidgets(PlayerAppWidget4x4.class, R.layout.widget_player_controller4x4, 1)[0];
        SpotifyHelper.playTracks(RuntimeEnvironment.getApplication(), new long[]{first}, 0);
        // The widget's lyrics come without the artist, so the player screen asks for it.
        Screen.until(() -> Screen.texts(widgets.getViewFor(widget)).contains("Gulls are drawing circles on the water"));
        PlblActivity plbl = Screen.opened(PlblActivity.class);
        Screen.await(plbl, "Gulls are drawing circles on the water", "Quillfeather Parade");
        // Exactly one artist request: the widget loaded the lyrics, and the screen made a single
        // call for the artist.
        assertEquals(1, LocalServerApp.server.callCount("artist.info.get"));
    }

    @Test
    public void theAddLyricsCallOfASongWithoutLyricsReachesTheServer() throws Exception {
        // The test signs in before the add-lyrics call is made.
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // A third track, added only here, for which the screen offers to add lyrics.
        SpotifyHelper.playTracks(RuntimeEnvironment.getApplication(), new long[]{store.addTrack("Neon Tide", "Nova Tessaly", "Tide", "Pop", 187)}, 0);
        PlblActivity plbl = Screen.opened(PlblActivity.class);
        Screen.click(plbl, "No lyrics yet. Add them now!");
        // The tap only starts TrackService; running it is what sends the feedback request to the
        // server.
        StartedServices.run(TrackService.class);
        assertEquals(1, LocalServerApp.server.callCount("track.lyrics.feedback.post"));
    }

    @Test
    public void aSongTheServerDoesNotKnowSaysSoInLightTextOnTheDarkCard() throws Exception {
        // A 5 s track on its own album, for which the screen is expected to show the wrong-song
        // text.
        store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 5);
        MainActivity home = HomeScreenTest.launch();
        Screen.click(home, "Dusk");
        Screen.click(home, "Evening Song");
        PlblActivity plbl = Robolectric.buildActivity(PlblActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The expected text is read from resources, so the check follows the string's current
        // wording.
        String wrongSong = plbl.getString(R.string.fragment_lyric_fix_meta_cta_extended_text);
        Screen.await(plbl, wrongSong);
        // The empty-state text must be white so it reads on the dark card.
        assertEquals(Color.WHITE, ((TextView) plbl.findViewById(R.id.fragment_lyrics_empty_text)).getCurrentTextColor());
    }

    @Test
    public void theNotificationAndTheMediaButtonsControlThePlayer() throws Exception {
        SpotifyHelper.playTracks(RuntimeEnvironment.getApplication(), new long[]{first, second}, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Saltmarsh Morning", player.getTrackName());
        // Notification action 2 skips to the next track; action 1 toggles play and pause, and its
        // title reads Play once paused.
        notification().actions[2].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals("Kites Without Strings", player.getTrackName());
        // An ordered media-button broadcast carrying a pause key-down, as a headset button
        // produces.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)), null);
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        // The notification is rebuilt on pause, so it is fetched again before its play/pause title
        // is read.
        assertEquals("Play", notification().actions[1].title.toString());
    }

    @Test
    public void theHeadsetOptionsDecideWhatUnpluggingThePlugAndTheButtonsDo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // After the three switch clicks below, unplugging doesn't pause, the media button is
        // ignored and plugging in resumes, as the later asserts check.
        MyMusicSettingsActivity options = Robolectric.buildActivity(MyMusicSettingsActivity.class).setup().get();
        // The headset group is opened, and the looper idled, before its switches are clicked.
        options.findViewById(R.id.fragment_settings_headset_layout).performClick();
        ShadowLooper.idleMainLooper();
        options.findViewById(R.id.fragment_settings_pause_headset_disconnect).performClick();
        options.findViewById(R.id.fragment_settings_resume_headset_connect).performClick();
        options.findViewById(R.id.fragment_settings_responde_headset_button).performClick();
        SpotifyHelper.playTracks(app, new long[]{first, second}, 0);
        ShadowLooper.idleMainLooper();
        // The system sends ACTION_AUDIO_BECOMING_NOISY on unplugging; playback must go on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)), null);
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        // The notification can still pause, which shows the ignored button comes from the option
        // and not from a player that can't pause.
        notification().actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        // A headset plug broadcast with state 1 means plugged in; with the resume option on,
        // playback starts again.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aListWhoseFirstSongWasDeletedPlaysItsNextSong() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The first track's row is removed before queueing, so the queue starts at an id the store
        // no longer has.
        app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, first), null, null);
        SpotifyHelper.playTracks(app, new long[]{first, second}, 0);
        ShadowLooper.idleMainLooper();
        // The player passes over the missing track and plays the second.
        assertEquals("Kites Without Strings", player.getTrackName());
        assertTrue(player.isPlaying());
    }

    /**
     * Fetches the notification currently posted under id 1 from the shadow NotificationManager;
     * tests call it again after each change to see the rebuilt one.
     */
    private static Notification notification() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void aTrackThatEndsGivesWayToTheNextAndTheQueueStopsAtItsEnd() throws Exception {
        SpotifyHelper.playTracks(RuntimeEnvironment.getApplication(), new long[]{first, second}, 0);
        // Advancing 213 s passes the 212 s first track by one second, so it has ended and the
        // second is playing.
        ShadowLooper.idleMainLooper(213, TimeUnit.SECONDS);
        assertEquals("Kites Without Strings", player.getTrackName());
        assertTrue(player.isPlaying());
        // 199 s more passes the 198 s second track; with nothing left in the queue, playback stops
        // instead of starting over.
        ShadowLooper.idleMainLooper(199, TimeUnit.SECONDS);
        assertFalse(player.isPlaying());
    }
}
