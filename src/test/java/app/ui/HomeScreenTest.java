/*
 * Robolectric tests of the launcher screen on a fixed 400x900 dp configuration, each filling a
 * fake media store and checking the texts My Music shows. launch is shared with the library tests
 * in this package, so the store must be installed before it is called for the activity to read it.
 * The tests cover the library tabs, the storage prompt, the empty library, and the tab settings
 * kept across an album being hidden.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;

/** P1: the launcher opens My Music, whose tabs show the device's library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class HomeScreenTest {

    /**
     * Builds MainActivity through its full setup lifecycle, then idles the main looper so posted
     * loading work runs before the caller reads the screen.
     */
    static MainActivity launch() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void showsTheTabsWithTheLibrary() {
        // The fake store is installed before launch so the first query sees both tracks.
        FakeMediaStore store = FakeMediaStore.install();
        store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 3);
        store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 4);
        MainActivity home = launch();
        Screen.await(home, "ALBUMS", "ARTISTS", "SONGS", "PLAYLISTS", "Dawn", "Dusk", "The Larks");
        Screen.click(home, "SONGS");
        Screen.await(home, "Morning Song", "Evening Song");
        Screen.click(home, "ARTISTS");
        // The artists tab pairs each artist with its counts; here one album and one song.
        Screen.await(home, "The Owls", "1 album, 1 song");
    }

    @Test
    public void asksForStorageAccessFirstThenShowsTheTabs() {
        // No fake store is installed before this launch, and the screen shows the access prompt
        // instead of the tabs.
        MainActivity home = launch();
        Screen.await(home, "Allow access");
        assertFalse(Screen.texts(home).contains("ALBUMS"));
        // The store gets its track only now, so the tabs that appear after the grant have
        // something to list.
        FakeMediaStore.install().addTrack("Morning Song", "The Larks", "Dawn", "Pop", 3);
        Screen.click(home, "Allow access");
        // The click must have requested storage access; the shadow keeps the last request.
        PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Stands in for the system dialog by passing one granted result back to the activity.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // await returns the screen's texts, so the same call checks that the prompt is gone.
        assertFalse(Screen.await(home, "ALBUMS", "Dawn").contains("Allow access"));
    }

    @Test
    public void anEmptyLibraryShowsTheNoMusicView() {
        FakeMediaStore.install();
        MainActivity home = launch();
        // An empty store shows the no-music view, which holds the floating lyrics text, and no
        // tabs.
        assertFalse(Screen.await(home, "Floating lyrics enabled").contains("ALBUMS"));
    }

    @Test
    public void aTabUntickedInMyMusicOptionsLeavesTheHomeTabsAndStaysOffAfterAnAlbumIsHidden() {
        FakeMediaStore store = FakeMediaStore.install();
        store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 3);
        store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 4);
        // The controller is kept so this test can drive the home screen's lifecycle by hand.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = screen.get();
        Screen.await(home, "PLAYLISTS", "Dawn");
        home.getMXMActionBar().getMenu().performIdentifierAction(R.id.menu_overflow, 0);
        Screen.click(Screen.popup(), "Settings");
        MyMusicSettingsActivity options = Screen.opened(MyMusicSettingsActivity.class);
        // Stops the home screen while the settings screen is on top, as the system would.
        screen.pause().stop();
        Screen.click(options, "Tabs order");
        // Unticks the Playlists tab in the tab order list.
        Screen.click(options, "Playlists");
        Screen.back(options);
        // The second back leaves the settings screen, which must then be finishing.
        Screen.back(options);
        assertTrue(options.isFinishing());
        // Bringing the home screen back makes it rebuild its tabs from the saved options.
        screen.restart().start().resume();
        assertFalse(Screen.await(home, "ALBUMS", "ARTISTS", "SONGS", "Dawn").contains("PLAYLISTS"));

        Screen.click(home, "Dawn");
        Screen.click(home, "Dawn");
        // The popup reached by these taps offers hiding the album from the library.
        Screen.click(Screen.popup(), "Hide from library");
        Screen.opened(DeleteItemsActivity.class).findViewById(R.id.confirm).performClick();
        Screen.back(home);
        List<String> shown = Screen.await(home, "ALBUMS", "SONGS", "Dusk");
        // After the album is hidden, the Playlists tab must still be off and Dawn gone.
        assertFalse(shown.contains("PLAYLISTS") || shown.contains("Dawn"));
    }
}
