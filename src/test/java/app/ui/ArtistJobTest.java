/*
 * Drives the artist page and the screens it links to, checking that its sections load from the
 * local server and that each link opens the right activity. Each test starts the app through
 * SearchJobTest.appStarted, builds ArtistLyricsActivity for an artist id, waits on visible texts
 * with Screen.await and follows clicks with Screen.opened. One test covers a known artist's
 * sections and links. The other uses an id the server has no artist for: the page must show one of
 * the no-connection error strings and no "view all" link.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.ui.testing.Screen;

/** L8 the artist page (top songs, albums, related artists) and L9 the catalogue album page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class ArtistJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** "Go to artist" in the lyrics screens opens this. */
    private Activity artistPage(long artistId) throws Exception {
        // Starts the app the same way the other job tests do before the page is built, so the page
        // never opens on an app that has not started.
        SearchJobTest.appStarted();
        return Robolectric.buildActivity(ArtistLyricsActivity.class,
                ArtistLyricsActivity.createIntent(app, artistId, null)).setup().get();
    }

    @Test
    public void artistPageShowsTopSongsAlbumsAndOpensThem() throws Exception {
        Activity page = artistPage(2001);
        Screen.await(page, "Quillfeather Parade", "Saltmarsh Morning", "The Cartographer's Dream", "EP - 2021", "Album - 2019");
        RecyclerView sections = page.findViewById(R.id.list);
        // Related artists are the last section, so scrolling to the end makes the RecyclerView
        // bind that row before its text can be awaited. Scrolling back to the top brings the "view
        // all" link and the earlier rows into view again for the clicks below.
        sections.scrollToPosition(sections.getAdapter().getItemCount() - 1);
        Screen.await(page, "The Brass Orchard Quartet");
        sections.scrollToPosition(0);

        Screen.click(page, app.getString(R.string.fragment_spotify_tab_view_all));
        Activity topSongs = Screen.opened(ArtistTopTracksActivity.class);
        Screen.await(topSongs, "Saltmarsh Morning", "Kites Without Strings", "The Cartographer's Dream");

        Screen.click(page, "EP - 2021");
        Activity album = Screen.opened(AlbumLyricsActivity.class);
        Screen.await(album, "Paper Compass", "The Cartographer's Dream");

        // A song opens its lyrics under a toolbar that names it, shown above the dark card.
        Screen.click(page, "Saltmarsh Morning");
        PushNotificationActivity lyrics = Screen.opened(PushNotificationActivity.class);
        Screen.await(lyrics, "Gulls are drawing circles on the water", "Saltmarsh Morning", "Quillfeather Parade");
        // getLocationOnScreen fills the array as x then y, so card[1] is the card's top edge. A
        // toolbar whose bottom is at or above that point sits entirely above the card.
        int[] card = new int[2];
        lyrics.findViewById(R.id.fragment_xlbl_lyrics_container).getLocationOnScreen(card);
        assertEquals(1f, lyrics.getMXMActionBar().getAlpha(), 0f);
        assertTrue(lyrics.getMXMActionBar().getBottom() <= card[1]);
    }

    @Test
    public void unknownArtistShowsTheErrorInsteadOfSections() throws Exception {
        Activity page = artistPage(999999);
        List<String> errors = Arrays.asList(app.getResources().getStringArray(R.array.mxm_error_noconnection));
        Screen.until(() -> Screen.texts(page).stream().anyMatch(errors::contains));
        assertFalse(Screen.texts(page).contains(app.getString(R.string.fragment_spotify_tab_view_all)));
    }
}
