/*
 * Tests of the Spotify features: the Spotify tab in My Music, the connect deep link and its OAuth
 * web page, and playback of Spotify track ids through MediaPlaybackService and StreamingManager.
 * Tests that need a connected account run under SpotifyAccountApp, which installs the Spotify
 * package and saves a token and user id before the app starts. Playback tests create the services
 * as bound services first and then act through the player notification. In that notification,
 * action 1 toggles between Play and Pause and action 2 moves on to the next track.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/**
 * P8-P10: connecting a Spotify account, its tab in My Music and playing a Spotify track. The
 * Spotify SDK, its Web API and the sign-in relay are stand-ins here: the jobs end in their
 * "not connected" and refusal paths, or, with an account a test connects (SpotifyAccountApp), in
 * the Web API's failure (no network) and the plain player of the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class SpotifyJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the next intent started from the activity's shadow, fails unless its component is the
     * expected class, and returns it so the test can build that activity.
     */
    private Intent next(Activity from, Class<?> expected) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void myMusicSwitchesToASpotifyTabThatIsNotConnected() {
        FakeMediaStore.install().addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        // The installed package, together with resetting the static spotifyChecked field of
        // ShareUtils to false, lets the app offer Spotify as a source.
        shadowOf(app.getPackageManager()).installPackage(spotify);
        ReflectionHelpers.setStaticField(ShareUtils.class, "spotifyChecked", false);
        MainActivity home = HomeScreenTest.launch();
        // The menu_change item opens a dialog of sources; picking Spotify without a saved token
        // shows the not-connected message, and Connect starts LoginActivity.
        shadowOf(home).clickMenuItem(R.id.menu_change);
        ShadowLooper.idleMainLooper();
        Screen.click(Screen.dialog(), "Spotify");
        Screen.await(home, app.getString(R.string.fragment_spotify_tab_empty_message_not_connected));
        Screen.click(home, "Connect");
        next(home, LoginActivity.class);
    }

    /** A device with the Spotify app, where a Spotify account was connected before (its token and user kept). */
    public static class SpotifyAccountApp extends LocalServerApp {
        @Override
        protected void beforeStart() {
            PackageInfo spotify = new PackageInfo();
            spotify.packageName = "com.spotify.music";
            shadowOf(getPackageManager()).installPackage(spotify);
            ReflectionHelpers.setStaticField(ShareUtils.class, "spotifyChecked", false);
            // The expiry is now plus 3,600,000 ms, which is one hour ahead, so the token is still
            // valid throughout a test.
            SpotifyPrefs.saveAccessToken(this, "spotify-token-1", System.currentTimeMillis() + 3600_000L);
            SpotifyPrefs.saveUserId(this, "wren");
        }
    }

    @Test
    @Config(application = SpotifyAccountApp.class)
    public void withAConnectedAccountTheSpotifyTabLoadsAndShowsTheWebApisFailure() {
        FakeMediaStore.install().addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        // The Spotify service exists before the home screen launches, so the tab can load. The
        // load still ends in the tab's error message and its error toast.
        BoundService.create(SpotifyService3.class);
        MainActivity home = HomeScreenTest.launch();
        shadowOf(home).clickMenuItem(R.id.menu_change);
        ShadowLooper.idleMainLooper();
        Screen.click(Screen.dialog(), "Spotify");
        Screen.await(home, app.getString(R.string.fragment_spotify_tab_error_message));
        assertEquals(app.getString(R.string.fragment_spotify_tab_error_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(application = SpotifyAccountApp.class)
    public void aSpotifyTrackFromAListPlaysPausesAndMovesOnThroughTheSpotifyPlayer() throws Exception {
        BoundService.create(SpotifyService3.class);
        MediaPlaybackService player = BoundService.create(MediaPlaybackService.class);
        // Two tracks are played from index 0, and the helper returns only once StreamingManager
        // reports playing.
        List<String> tracks = playTwoSpotifyTracks();
        assertTrue(player.isPlaying());
        assertEquals("Pause", notification().actions[1].title.toString());
        // Action 1 pauses playback, and its title turns to Play.
        notification().actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertFalse(StreamingManager.getInstance().isPlaying(1));
        assertEquals("Play", notification().actions[1].title.toString());
        // Action 2 moves on, so the second id becomes the streaming id and the title is Pause
        // again.
        notification().actions[2].actionIntent.send();
        Screen.until(() -> StreamingManager.getInstance().isPlaying(1));
        ShadowLooper.idleMainLooper();
        assertEquals(tracks.get(1), player.getStreamingId());
        assertEquals("Pause", notification().actions[1].title.toString());
        PlblActivity plbl = Robolectric.buildActivity(PlblActivity.class).setup().get();
        // The queue menu item of PlblActivity opens StreamingQueueActivity with the queue title.
        shadowOf(plbl).clickMenuItem(R.id.menu_queue);
        StreamingQueueActivity queue = Screen.opened(StreamingQueueActivity.class);
        assertEquals(app.getString(R.string.menu_title_queue), queue.getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(application = SpotifyAccountApp.class)
    public void playAfterThePausedSpotifyTrackLeftTheQueuePlaysTheNextOne() throws Exception {
        SpotifyService3 spotify = BoundService.create(SpotifyService3.class);
        MediaPlaybackService player = BoundService.create(MediaPlaybackService.class);
        List<String> tracks = playTwoSpotifyTracks();
        // The first track is paused, then removeTracks(0, 0) removes index 0, the paused track
        // itself.
        notification().actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();
        player.removeTracks(0, 0);
        // Play now starts the next track, and both the player and the Spotify service's queue hold
        // the second id.
        notification().actions[1].actionIntent.send();
        Screen.until(() -> StreamingManager.getInstance().isPlaying(1));
        assertEquals(tracks.get(1), player.getStreamingId());
        assertEquals(tracks.get(1), spotify.queueTrackId());
    }

    private static List<String> playTwoSpotifyTracks() throws Exception {
        MainActivity home = HomeScreenTest.launch();
        // Full spotify:track URIs; the later test uses a bare id.
        List<String> tracks = List.of("spotify:track:4uLU6hMCjMI75M1A2tKUQC", "spotify:track:7ouMYWpwJ422jRcDASZB7P");
        SpotifyHelper.playTrackIds(home, tracks, 0, false);
        Screen.until(() -> StreamingManager.getInstance().isPlaying(1));
        ShadowLooper.idleMainLooper();
        return tracks;
    }

    private static Notification notification() {
        // Notification id 1 is the player's notification, and every action index check above reads
        // it.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void theConnectLinkWantsASignInThenARefusedConnectionClosesIt() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/spotifyConnect"));
        // Without a signed-in user the link leads to LoginActivity; after sign-in the same link
        // opens SpotifyConnectActivity.
        next(Robolectric.buildActivity(MXMActionCatcherActivity.class, link).setup().get(), LoginActivity.class);
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        Intent open = next(Robolectric.buildActivity(MXMActionCatcherActivity.class, link).setup().get(),
                SpotifyConnectActivity.class);
        SpotifyConnectActivity connect = Robolectric.buildActivity(SpotifyConnectActivity.class, open).setup().get();
        assertTrue(Screen.texts(connect).contains(app.getString(R.string.fragment_spotify_auth_text_header)));
        assertEquals(app.getString(R.string.fragment_spotify_auth_text_header), connect.getSupportActionBar().getTitle().toString());
        connect.findViewById(R.id.fragment_spotify_connect).performClick();
        Intent login = next(connect, SpotifyOAuthActivity.class);
        SpotifyOAuthActivity oauth = Robolectric.buildActivity(SpotifyOAuthActivity.class, login).setup().get();
        WebView page = oauth.findViewById(R.id.webview);
        String relay = shadowOf(page).getLastLoadedUrl();
        // The OAuth page loads the relay URL, and its usertoken parameter must not be empty.
        assertTrue(relay, relay.startsWith("https://api.service.example/connect/sp?") && !relay.contains("usertoken=&"));
        // A page start on a callback URL carrying error=access_denied makes the OAuth activity
        // finish with result code 114.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://api.service.example/callback?error=access_denied", null);
        assertTrue(oauth.isFinishing());
        assertEquals(114, shadowOf(oauth).getResultCode());
        // Passing code 114 back to the connect screen finishes it too.
        shadowOf(connect).receiveResult(login, 114, null);
        assertTrue(connect.isFinishing());
    }

    @Test
    public void aSpotifyTrackDoesNotPlayWhileSpotifyIsNotConnected() {
        MediaPlaybackService player = BoundService.create(MediaPlaybackService.class);
        // A bare id with the last argument true, started from the application context and not from
        // an activity.
        SpotifyHelper.playTrackIds(app, Collections.singletonList("4uLU6hMCjMI75M1A2tKUQC"), 0, true);
        ShadowLooper.idleMainLooper();
        // A fresh activity is built only to read the next started intent from the shadow's shared
        // list, which must be PlblActivity.
        next(Robolectric.setupActivity(Activity.class), PlblActivity.class);
        assertTrue(player.isStreaming());
        assertEquals(List.of("4uLU6hMCjMI75M1A2tKUQC"), player.getStreamingQueue());
        // The track is queued and streaming, but it does not play while no Spotify account is
        // connected.
        assertFalse(player.isPlaying());
    }
}
