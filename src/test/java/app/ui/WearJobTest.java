/*
 * Plays one track to its end through the app's own player on a device with Play services and no
 * paired watch, and checks the cards the player sends to AndroidWearService.
 * FakeMediaStore.install runs before addTrack so the track has a store to go into, and
 * BoundService.create runs before playback so the player's bindings reach the created
 * MediaPlaybackService. The starts are gathered twice, once after playback begins and once after
 * the track has run out. The first start must carry the track and the last must dismiss the card.
 * Every start is then delivered, and with no connected node nothing is kept.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.StartedServices;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.landalor.android.MediaPlaybackService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** B6: the player's Wear card, on a device with Play services and no paired watch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class WearJobTest {

    @After
    public void servicesMissingAgain() {
        // Puts Play services back to SERVICE_MISSING, so later tests in the same JVM do not see
        // the availability this test switched on.
        GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SERVICE_MISSING);
    }

    @Test
    public void playerCardReachesNoWatchAndNothingIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Moves Play services availability away from SERVICE_MISSING for this test only; the
        // @After method restores it.
        GooglePlayServicesUtil.setAvailabilityForTest(0);
        // A 212 s track; FakeMediaStore gives it a matching WAV file, so the player's duration
        // comes out as 212000 ms.
        long song = FakeMediaStore.install().addTrack("Saltmarsh Morning", "Quillfeather Parade", "Lanterns Over Saltmarsh", "Folk", 212);
        BoundService.create(MediaPlaybackService.class);
        // The song plays in the app's own player, to its end (the queue stops there).
        SpotifyHelper.playTracks(app, new long[]{song}, 0);
        ShadowLooper.idleMainLooper();
        List<Intent> cards = new ArrayList<>();
        // Drains the starts queued by the time playback has begun; the drain stops at the first
        // null.
        for (Intent card; (card = StartedServices.next(AndroidWearService.class)) != null; ) cards.add(card);
        // 213 s of looper time is one second past the 212 s track, so the end of the queue and its
        // dismiss are reached.
        ShadowLooper.idleMainLooper(213, TimeUnit.SECONDS);
        for (Intent card; (card = StartedServices.next(AndroidWearService.class)) != null; ) cards.add(card);

        Intent started = cards.get(0);
        assertEquals(AndroidWearService.ACTION_SEND_NOTIFICATION_FROM_PLAYER, started.getAction());
        assertEquals(song, started.getLongExtra(AndroidWearService.PARAM_TRACK_ID, -1));
        assertEquals("Saltmarsh Morning", started.getStringExtra(AndroidWearService.PARAM_TRACK_NAME));
        assertEquals(AndroidWearService.ACTION_DISMISS_PLAYER_NOTIFICATION, cards.get(cards.size() - 1).getAction());
        // Hands each recorded start to the service in the order it was queued, so the dismiss is
        // delivered after the send.
        for (Intent card : cards) app.startService(card);
        // The number of starts the service ran must equal the number gathered; none may be
        // dropped.
        assertEquals(cards.size(), StartedServices.run(AndroidWearService.class));
        assertTrue(WearUtils.getConnectedNodes() == null || WearUtils.getConnectedNodes().isEmpty());
        assertFalse("no card was sent, so no latest track", AndroidWearService.hasLatestTrack(app));
    }
}
