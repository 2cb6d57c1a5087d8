/*
 * Robolectric tests of the detail lists behind My Music's rows, on a fixed 400x900 dp screen.
 * library fills the fake store with three tracks before every test and keeps their ids, so the
 * album test can check the playback queue by id. The album test binds the playback service first,
 * and the other test writes a playlist straight into the media store before launch.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.landalor.android.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** P2: a library row opens its album, artist, genre or playlist with the tracks in it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class LibraryDetailJobTest {
    /**
     * Ids returned by addTrack, in the order the tracks were added.
     */
    private long morning, noon, evening;

    @Before
    public void library() {
        FakeMediaStore store = FakeMediaStore.install();
        morning = store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        noon = store.addTrack("Noon Song", "The Larks", "Dawn", "Pop", 40);
        evening = store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 50);
    }

    @Test
    public void anAlbumListsItsTracksAndATapPlaysItFromThere() throws Exception {
        // Created before launch so the tap on a track reaches this service instance.
        MediaPlaybackService player = BoundService.create(MediaPlaybackService.class);
        MainActivity home = HomeScreenTest.launch();
        Screen.click(home, "Dawn");
        // The album view lists only its own two tracks and not the other album's.
        assertFalse(Screen.await(home, "Dawn", "2 songs", "Morning Song", "Noon Song").contains("Evening Song"));
        Screen.click(home, "Noon Song");
        // Tapping a track opens the player screen.
        assertEquals(PlblActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The queue is the whole album in list order, while playback starts at the tapped track.
        assertArrayEquals(new long[]{morning, noon}, player.getQueue());
        assertEquals("Noon Song", player.getTrackName());
        assertTrue(player.isPlaying());
    }

    @Test
    public void artistGenreAndPlaylistListTheirTracks() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues list = new ContentValues();
        list.put(MediaStore.Audio.Playlists.NAME, "Road trip");
        // The playlist's id is parsed from the URI the insert returns.
        long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, list));
        ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, evening);
        // The one member is Evening Song, at the first position.
        member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
        resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        MainActivity home = HomeScreenTest.launch();
        // Runs the queued genre and folder indexers; at least one of each is expected, so the
        // genres tab has data.
        assertTrue(StartedServices.run(GenreService.class, FolderService.class) >= 2);

        Screen.click(home, "ARTISTS");
        Screen.click(home, "The Owls");
        // The artist view shows the artist's album with its song count.
        Screen.await(home, "Dusk", "1 song");
        Screen.back(home);
        Screen.click(home, "GENRES");
        Screen.click(home, "Pop");
        Screen.await(home, "Pop", "Morning Song", "Noon Song");
        Screen.back(home);
        Screen.click(home, "PLAYLISTS");
        Screen.click(home, "Road trip");
        // The playlist shows only its member track.
        assertFalse(Screen.await(home, "Road trip", "Evening Song").contains("Morning Song"));
    }
}
