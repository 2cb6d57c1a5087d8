package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.landalor.android.MediaPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.ServerState;
import app.ui.testing.StartedServices;

/**
 * C8: a quick question about the lyrics of the song playing in the player (LyricsQuestionsSheet),
 * asked by the API server (crowd.track.actions.get) and answered to it (crowd.ai.question.post).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class LyricsQuestionsJobTest {

    @Test
    public void aSignedInListenerAnswersTheServersQuestionAboutThePlayingLyrics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long song = FakeMediaStore.install().addTrack("Saltmarsh Morning", "Quillfeather Parade", "Lanterns Over Saltmarsh", "Folk", 212);
        BoundService.create(MediaPlaybackService.class);
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        SpotifyHelper.playTracks(app, new long[]{song}, 0);
        ShadowLooper.idleMainLooper();
        ActivityController<PlblActivity> shown = Robolectric.buildActivity(PlblActivity.class).setup();
        PlblActivity plbl = shown.get();
        Screen.await(plbl, "Gulls are drawing circles on the water");

        // The sheet comes once the song has played past the config's 20 s and the screen has been
        // up 5 s (the app measures that on the wall clock: the wait below takes that long).
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Screen.until(() -> Screen.shows(app.getString(R.string.next)));
        assertEquals(1, LocalServerApp.server.callCount("crowd.track.actions.get"));
        Screen.tap(R.id.lyrics_questions_get_started_tv);
        Screen.until(() -> Screen.shows("Are these lyrics right?") && Screen.shows("Yes, they are right"));

        Screen.tap(R.id.ai_answer_tv);
        Screen.until(() -> LocalServerApp.server.callCount("crowd.ai.question.post") == 1);
        Map<?, ?> answers = ServerState.answers(LocalServerApp.server);
        assertEquals("[lyrics_ok]", answers.values().toString());
        assertTrue(answers.keySet().toString(), answers.keySet().iterator().next().toString().matches("user:\\d+/lyrics_quality/\\d+"));

        // The listener leaves the app as the result comes; the sheet still closes 3 s later.
        shown.pause().saveInstanceState(new Bundle()).stop();
        Screen.until(() -> plbl.getSupportFragmentManager().findFragmentByTag("LyricsQuestionsSheet") == null);
    }
}
