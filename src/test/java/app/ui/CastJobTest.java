/*
 * Checks that the player's cast menu item stays hidden and inert when no cast route is available.
 * LibraryApp adds one track to FakeMediaStore in beforeStart, before the app starts, so that the
 * app's music cache finds it. The test waits for the cache to count that track, creates
 * MediaPlaybackService and plays the track. It then inspects the options menu and action provider
 * of the player activity that opens.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteButton;
import android.view.MenuItem;

import com.landalor.android.MediaPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;

/** P11: the player's cast button; with no cast device around (the stand-in finds none) it stays hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CastJobTest.LibraryApp.class)
public class CastJobTest {

    /** A device with a song in its library when the app starts (the app's music cache reads it then). */
    public static class LibraryApp extends LocalServerApp {
        /**
         * Static so that the test method can read the id that beforeStart stored while the
         * application was being created.
         */
        static long track;

        @Override
        protected void beforeStart() {
            track = FakeMediaStore.install().addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        }
    }

    @Test
    public void withNoCastDeviceAroundThePlayersCastButtonStaysHidden() {
        Application app = RuntimeEnvironment.getApplication();
        // Playback is requested only once the cache has counted exactly the one track added in
        // beforeStart.
        Screen.until(() -> MyMusicCache.getTrackCount() == 1);
        BoundService.create(MediaPlaybackService.class);
        SpotifyHelper.playTracks(app, new long[]{LibraryApp.track}, 0);
        PlblActivity plbl = Screen.opened(PlblActivity.class);
        // Runs the pending main-looper tasks so that the player's options menu exists before it is
        // read through the shadow.
        ShadowLooper.idleMainLooper();
        MenuItem cast = shadowOf(plbl).getOptionsMenu().findItem(R.id.menu_media_route);
        assertNotNull(cast);
        assertFalse(cast.isVisible());
        ChromecastActionProvider provider = (ChromecastActionProvider) MenuItemCompat.getActionProvider(cast);
        assertFalse(((MediaRouteButton) provider.onCreateActionView()).showDialog());
        assertFalse(ChromecastManager.getInstance().isTrackLoaded());
    }
}
