/*
 * Tests the music video screen and the lyrics screen's video offer against the local API server,
 * once the app start has finished. One test opens VideoActivity for a song with no video and
 * expects the missing-video text after a track.videos.get call. Another expects back to close the
 * screen while the player gets no YouTube service. The third taps the lyrics screen's listen
 * button until its sheet offers the video, then checks the started intent's action and URL.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.landalor.android.model.MXMCoreTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.ui.testing.Screen;

/** L11 the music video screen: the server has no video for the song, the screen says so. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class VideoJobTest {

    @Test
    public void videoScreenWithoutAVideoShowsItsFallback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchJobTest.appStarted();
        VideoActivity video = openVideo(app, 10001);
        Screen.await(video, app.getString(R.string.fragment_video_missing_video));
        assertTrue(LocalServerApp.server.callCount("track.videos.get") > 0);
    }

    private static VideoActivity openVideo(Application app, long trackId) {
        // Only the track id is set; everything else the screen shows is loaded by that id.
        MXMCoreTrack track = new MXMCoreTrack();
        track.setTrackId(trackId);
        // The extras the lyrics screen's "watch on YouTube" puts (XLBLFragment.openVideo).
        Bundle extras = new Bundle();
        extras.putSerializable("VideoActivity.EXTRA_MODEL_TRACK", track);
        return Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtras(extras)).setup().get();
    }

    @Test
    public void whenTheVideoPlayerCannotStartBackLeavesTheVideoScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchJobTest.appStarted();
        VideoActivity video = openVideo(app, 10002);
        // Its lyrics show, beside the player that gets no YouTube service here.
        Screen.until(() -> Screen.shows("We ran up the hill with our kites in the wind"));
        // Runs pending main-looper work so back is pressed after the player's failed start attempt
        // has been handled.
        ShadowLooper.idleMainLooper();
        video.onBackPressed();
        assertTrue(video.isFinishing());
    }

    @Test
    public void theLyricsScreenOffersTheSongsVideoInAnotherApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchJobTest.appStarted();
        PushNotificationActivity lyrics = Robolectric.buildActivity(PushNotificationActivity.class,
                new Intent(app, PushNotificationActivity.class).putExtra("ModelTrackMXMIdParam", 10002L)).setup().get();
        Screen.await(lyrics, "Let them go, let them go");
        // The listen button, tapped until its sheet offers the video (it has nothing to offer before the video comes).
        String watch = app.getString(R.string.menu_listen_with_youtube);
        // The listen button is tapped again, with a second of looper time each time, until its
        // sheet lists the video entry.
        Screen.until(() -> {
            lyrics.findViewById(R.id.fragment_xlbl_preview).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return Screen.shows(watch);
        });
        Screen.click(watch);
        // The video opens in another app through an ACTION_VIEW intent, so the test reads the
        // started intent instead of a new screen.
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=kWs10002ytb", video.getDataString());
    }
}
