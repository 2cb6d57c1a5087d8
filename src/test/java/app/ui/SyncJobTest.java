/*
 * Plays a library song, opens the sync screen from the player and taps "next" for each line while
 * the main looper clock moves on by three seconds between taps. After the second line it opens
 * quick edit on the lyrics, goes back and taps play/pause, then taps done and runs SendSyncService
 * to post the subtitle. It reads the lyrics back from the API with the synced flag and checks the
 * first line's text, that the line times grow with the taps, and that the player is still playing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.MXMTurkey;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C4 sync lyrics line by line while the song plays (SyncActivity, QuickEditActivity), posting the subtitle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class SyncJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void linesTappedWhileTheSongPlaysAreSyncedOnTheServer() throws Exception {
        FakeMediaStore.install().addTrack("The Cartographer's Dream", "Quillfeather Parade", "Paper Compass", "Folk", 241);
        MediaPlaybackService player = BoundService.create(MediaPlaybackService.class);
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        MainActivity home = HomeScreenTest.launch();
        Screen.click(home, "SONGS");
        Screen.click(home, "The Cartographer's Dream");
        Activity playing = Screen.opened(PlblActivity.class);
        Screen.await(playing, "Help sync these lyrics");
        Screen.click(playing, "Sync lyrics");
        Activity sync = Screen.opened(SyncActivity.class);
        Screen.until(() -> sync.findViewById(R.id.fragment_sync_next).isShown());
        sync.findViewById(R.id.fragment_sync_next).performClick();
        // Waiting for the timer to read 0:03 means playback time has passed before the first line
        // is stamped, which the check first > 3 relies on.
        Screen.await(sync, "0:03");
        for (int line = 0; line < 5; line++) {
            // Each pass advances the looper clock by three seconds before the tap, so consecutive
            // lines are stamped about three seconds apart.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            sync.findViewById(R.id.fragment_sync_next).performClick();
            if (line == 1) {
                sync.findViewById(R.id.fragment_sync_lyrics_tap_layout).performClick();
                Activity quickEdit = Screen.opened(QuickEditActivity.class);
                // The screen opened from the tap layout must show the second line and the title
                // "Quick edit", and must not contain "Lyrics".
                assertFalse(Screen.await(quickEdit, "Ink on her fingers and chalk in her hair", "Quick edit").contains("Lyrics"));
                quickEdit.onBackPressed();
                sync.findViewById(R.id.fragment_sync_play_pause).performClick();
            }
        }
        Screen.until(() -> sync.findViewById(R.id.fragment_sync_done).isShown());
        sync.findViewById(R.id.fragment_sync_done).performClick();
        // Done only queues the upload; running SendSyncService posts it, and the sync screen
        // finishes after that.
        StartedServices.run(SendSyncService.class);
        Screen.until(sync::isFinishing);

        // 241 is the length in seconds given to the track when it was added to the library.
        JSONArray synced = new JSONArray(MxmApplication.getApi().getLyrics(app, 10003, 241, true, false,
                new MXMTurkey(RequestPriority.FOREGROUND)).getLyrics().getBody());
        assertEquals("She drew the rivers before they were there", synced.getJSONObject(0).getString("text"));
        double first = synced.getJSONObject(0).getJSONObject("time").getDouble("total");
        double second = synced.getJSONObject(1).getJSONObject("time").getDouble("total");
        // Example: stamps of 3.2 and 6.2 pass, since 3.2 > 3 and 6.2 > 3.2 + 2.5; the 0.5 s below
        // the three-second step leaves room for timing slack.
        assertTrue(first + " then " + second, first > 3 && second > first + 2.5);
        assertTrue(player.isPlaying());
    }
}
