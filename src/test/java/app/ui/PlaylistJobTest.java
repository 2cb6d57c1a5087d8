/*
 * Exercises playlist and library management through the home screen. Each test gets a fresh fake
 * store of three tracks on two albums, launches the home screen and taps through it. The small
 * activities it starts for names and confirmations are answered through answer(). Results are
 * checked through the helper's content lookups and the home screen's texts. The last test turns to
 * the settings screen's hidden-music list to bring a hidden album back.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;

/** P6: playlists are made, filled, renamed and deleted; songs are deleted or hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class PlaylistJobTest {
    /**
     * Ids of the two Dawn tracks that the tests add to a playlist or delete.
     */
    private long morning, noon;
    /**
     * Set by each test; answer() reads the activity this screen started.
     */
    private MainActivity home;

    @Before
    public void library() {
        FakeMediaStore store = FakeMediaStore.install();
        morning = store.addTrack("Morning Song", "The Larks", "Dawn", "Pop", 30);
        noon = store.addTrack("Noon Song", "The Larks", "Dawn", "Pop", 40);
        store.addTrack("Evening Song", "The Owls", "Dusk", "Rock", 50);
    }

    /** Runs the dialog activity the screen started: fills its name field and presses its button. */
    private <T extends Activity> T answer(Class<T> type, String name, int button) {
        // Only the next started activity is checked, so answer must follow the tap that starts it.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T dialog = Robolectric.buildActivity(type, started).setup().get();
        // A null name leaves the field alone, for screens that only confirm.
        if (name != null) ((EditText) dialog.findViewById(R.id.playlist)).setText(name);
        dialog.findViewById(button).performClick();
        // Pressing the button must close the dialog activity.
        assertTrue(dialog.isFinishing());
        return dialog;
    }

    @Test
    public void theTabsButtonMakesAPlaylistAndASongsMenuAddsToIt() {
        home = HomeScreenTest.launch();
        Screen.click(home, "PLAYLISTS");
        // The floating button on the playlists tab starts the create-playlist screen.
        home.findViewById(R.id.fragment_mymusic_fab).performClick();
        answer(CreatePlaylistActivity.class, "Road trip", R.id.create);
        // The new playlist is looked up by name; an id of 0 or more is expected.
        long playlist = SpotifyHelper.findPlaylist(home, "Road trip");
        assertTrue(playlist >= 0);
        Screen.click(home, "SONGS");
        // Taps the menu icon inside Noon Song's row instead of the row itself.
        Screen.clickIn(home, "Noon Song", R.id.content_menu_img);
        Screen.click(Screen.popup(), "Add to playlist");
        Screen.click(Screen.popup(), "Road trip");
        // The playlist holds exactly Noon Song.
        assertArrayEquals(new long[]{noon}, SpotifyHelper.getPlaylistTrackIds(home, playlist));
    }

    @Test
    public void aPlaylistIsRenamedThenDeletedFromItsMenu() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road trip");
        // The playlist is put straight into the media store instead of being made through the UI.
        long playlist = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        home = HomeScreenTest.launch();
        Screen.click(home, "PLAYLISTS");
        Screen.click(home, "Road trip");
        Screen.click(home, "Road trip");
        // The two taps on the name lead to the popup that offers Rename playlist.
        Screen.click(Screen.popup(), "Rename playlist");
        answer(RenameActivity.class, "Long drive", R.id.create);
        assertEquals("Long drive", SpotifyHelper.getPlaylistName(home, playlist));
        assertTrue(Screen.texts(home).contains("Long drive"));
        Screen.click(home, "Long drive");
        Screen.click(Screen.popup(), "Delete playlist");
        // Once deleted, the name lookup returns null.
        assertEquals(null, SpotifyHelper.getPlaylistName(home, playlist));
        // Waits until the tab shows Recently added again, then checks that the deleted name is
        // gone.
        assertFalse(Screen.await(home, "Recently added").contains("Long drive"));
    }

    @Test
    public void aSongIsDeletedWithItsFileAndAnAlbumIsHidden() {
        // Noon Song's file path is taken before deletion so the test can check the file itself is
        // removed.
        File file = new File(SpotifyHelper.getTrackEntries(RuntimeEnvironment.getApplication(), new long[]{noon}).get(0).getPath());
        home = HomeScreenTest.launch();
        Screen.click(home, "Dawn");
        Screen.await(home, "Noon Song");
        ListView list = home.findViewById(R.id.fragment_track_touch_interceptor);
        // Calls the long-click listener directly for row 1 with Noon Song's id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, noon);
        Screen.click(Screen.popup(), "Delete");
        answer(DeleteTracksActivity.class, null, R.id.confirm);
        assertFalse(file.exists());
        // The album of Morning Song now lists only Morning Song.
        assertArrayEquals(new long[]{morning}, SpotifyHelper.getAlbumTrackIds(home, SpotifyHelper.resolveAlbumId(home, morning, -1)));

        Screen.click(home, "Dawn");
        Screen.click(Screen.popup(), "Hide from library");
        answer(DeleteItemsActivity.class, null, R.id.confirm);
        Screen.back(home);
        // After going back, the albums show Dusk and no longer Dawn.
        assertFalse(Screen.await(home, "Dusk").contains("Dawn"));
    }

    @Test
    public void anAlbumShownAgainFromTheHiddenMusicReturnsToTheAlbumsTab() {
        home = HomeScreenTest.launch();
        Screen.click(home, "Dawn");
        Screen.click(home, "Dawn");
        Screen.click(Screen.popup(), "Hide from library");
        answer(DeleteItemsActivity.class, null, R.id.confirm);
        Screen.back(home);
        Screen.await(home, "Dusk");

        // The hidden list is in My Music settings; tapping Dawn there starts the confirm screen.
        MyMusicSettingsActivity settings = Robolectric.buildActivity(MyMusicSettingsActivity.class).setup().get();
        settings.findViewById(R.id.fragment_settings_blacklist_layout).performClick();
        Screen.click(settings, "Dawn");
        Activity confirm = Screen.opened(BlacklistConfirmActivity.class);
        Screen.click(confirm, "Show again");
        assertTrue(confirm.isFinishing());
        // Dawn is back on the home screen beside Dusk.
        Screen.await(home, "Dawn", "Dusk");
    }
}
