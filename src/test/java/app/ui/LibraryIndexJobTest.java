/*
 * Robolectric tests of the library indexers and of the lyrics cache, on a fixed 400x900 dp screen.
 * The folder tests install a fake store, launch through HomeScreenTest.launch, then run the queued
 * genre and folder services before opening the FOLDERS tab. The lyrics test opens the player
 * screen twice from the same intent and checks that the second opening made no extra request to
 * the local server.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.landalor.android.MediaPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/**
 * P12: the services that index the library at the start (folders, genres) feed My Music, and the
 * lyrics provider keeps the lyrics of a played song so that it is not asked for again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class LibraryIndexJobTest {
    /**
     * The Robolectric application, used for services, preferences and the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFolderIndexIsBrowsedDownAndBackUp() {
        FakeMediaStore store = FakeMediaStore.install();
        store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 50);
        MainActivity home = HomeScreenTest.launch();
        // The indexers queued at launch must run before genres or folders can be browsed.
        assertTrue(StartedServices.run(GenreService.class, FolderService.class) >= 2);
        // Both genres are indexed, Pop before Rock.
        assertEquals(List.of("Pop", "Rock"), List.of(GenreService.getGenres().get(0).getGenreName(),
                GenreService.getGenres().get(1).getGenreName()));
        Screen.click(home, "FOLDERS");
        // The top folder level lists the artists' folders.
        Screen.await(home, "The Larks", "The Owls");
        Screen.click(home, "The Larks");
        // Opening an artist's folder and then its album folder reaches the track.
        Screen.click(home, "Dawn");
        Screen.await(home, "Morning Song");
        Screen.back(home);
        // The first back goes up one level, which shows the ".." entry and the album folder.
        Screen.await(home, "..", "Dawn");
        Screen.back(home);
        // The second back returns to the top level, where the track is no longer listed.
        assertFalse(Screen.await(home, "The Owls").contains("Morning Song"));
    }

    @Test
    public void backInAFolderGoesUpWithThePlaylistsTabOff() {
        // Written before launch so the adapter reads it: six '#'-separated tab flags, one of them
        // 0, which leaves the Playlists tab off.
        PreferencesHelper.getPreferences(app, MyMusicPagerAdapter.prefsName).edit()
                .putString(MyMusicPagerAdapter.enableKey, "1#1#1#0#1#1").commit();
        FakeMediaStore store = FakeMediaStore.install();
        store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 50);
        MainActivity home = HomeScreenTest.launch();
        StartedServices.run(GenreService.class, FolderService.class);
        Screen.click(home, "FOLDERS");
        Screen.click(home, "The Larks");
        Screen.await(home, "..", "Dawn");
        Screen.back(home);
        // With one tab fewer, back must still go up from the folder and not leave the tab.
        assertFalse(Screen.await(home, "The Owls").contains("Dawn"));
    }

    @Test
    public void theLyricsOfAPlayedSongAreKeptAndNotFetchedAgain() throws Exception {
        long track = FakeMediaStore.install().addTrack("Saltmarsh Morning", "Quillfeather Parade", "Lanterns Over Saltmarsh", "Folk", 212);
        BoundService.create(MediaPlaybackService.class);
        // Playing the track from index 0 queues the player screen's intent, which is read next.
        SpotifyHelper.playTracks(app, new long[]{track}, 0);
        Intent screen = shadowOf(app).getNextStartedActivity();
        PlblActivity first = Robolectric.buildActivity(PlblActivity.class, screen).setup().get();
        Screen.await(first, "Gulls are drawing circles on the water");
        // The request count after the first screen's fetch, used to compare against later.
        int asked = LocalServerApp.server.callCount("macro.subtitles.get");
        // The lyrics provider must now hold a row for the song with its lyric text;
        // try-with-resources closes the cursor.
        try (Cursor kept = app.getContentResolver().query(MusixmatchContract.TracksTable.contentUri, null,
                "track_title=?", new String[]{"Saltmarsh Morning"}, null)) {
            assertTrue(kept.moveToFirst());
            assertTrue(kept.getString(kept.getColumnIndexOrThrow("track_lyric")).contains("Gulls are drawing circles"));
        }
        first.finish();
        // A second screen built from the same intent shows the same lyrics.
        PlblActivity again = Robolectric.buildActivity(PlblActivity.class, screen).setup().get();
        Screen.await(again, "Gulls are drawing circles on the water");
        // An unchanged count means the second screen took the lyrics from the stored row.
        assertEquals(asked, LocalServerApp.server.callCount("macro.subtitles.get"));
    }
}
