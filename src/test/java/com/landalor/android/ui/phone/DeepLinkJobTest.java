/*
 * Checks that each kind of link handed to MXMActionCatcherActivity starts the expected screen with
 * the expected extras. Each check builds the catcher from a view intent, or from an explicit
 * intent without data, then waits through Screen.until until the catcher has recorded an activity
 * start, and reads that intent. Match links start no screen directly: they record a
 * ScrobblerService start, which the test hands to a new service instance itself because
 * Robolectric only records service starts. The main looper is idled before each test, so work
 * posted while the app started is done before any link is followed.
 */
package com.landalor.android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.services.ScrobblerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.AlbumLyricsActivity;
import app.ui.ArtistLyricsActivity;
import app.ui.CommunityActivity;
import app.ui.ExternalNotificationActivity;
import app.ui.LoginActivity;
import app.ui.MainActivity;
import app.ui.MusicIdActivity;
import app.ui.PlblActivity;
import app.ui.ProfileGamificationActivity;
import app.ui.ReceiptService;
import app.ui.SearchActivity;
import app.ui.StoreActivity;
import app.ui.LocalServerApp;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** S2: the app's links, as the system hands them to MXMActionCatcherActivity, open their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class DeepLinkJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the start posted (the device id lookup) runs before the system hands the link over. */
    @Before
    public void started() {
        // Idling runs only what is already queued on the paused main looper; without it, that work
        // could run in the middle of the catcher's own startup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a link (null: the catcher with no data) and returns the activity it starts. */
    private Intent follow(String url) throws Exception {
        // With a null url this explicit intent is kept, so the catcher gets no data and no action
        // at all.
        Intent intent = new Intent(app, MXMActionCatcherActivity.class);
        if (url != null) {
            // A view intent names no class, so it reaches the catcher only through the manifest's
            // filters. The assertion checks that routing first, and a link that no filter matches
            // makes resolveActivity return null and fails with an exception.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            assertEquals(MXMActionCatcherActivity.class.getName(),
                    app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        // setup takes the catcher through create, start and resume, the point at which it reads
        // its intent.
        MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class, intent).setup().get();
        // The catcher can start its target later than setup, after a lookup, so the test waits
        // with peek, which leaves the start recorded; getNextStartedActivity then takes it.
        Screen.until(() -> shadowOf(catcher).peekNextStartedActivity() != null);
        return shadowOf(catcher).getNextStartedActivity();
    }

    /**
     * Compares only the target's class name; an intent with no component fails here with a null
     * pointer rather than an assertion.
     */
    private static void assertOpens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    @Test
    public void trackLinksOpenTheTrackWithItsLyrics() throws Exception {
        // The scheme link and the short link must both resolve to track 10001, and each must carry
        // the loaded track object as well as its id.
        for (String url : new String[]{"mxm://lyrics/10001", "https://shortlink.example/t/10001"}) {
            Intent player = follow(url);
            assertOpens(ExternalNotificationActivity.class, player);
            assertEquals(10001L, player.getLongExtra("ModelTrackMXMIdParam", 0));
            assertEquals("Saltmarsh Morning", ((MXMCoreTrack) player.getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT")).getTrackName());
        }
        // A song page link passes its artist/track path as the vanity url extra instead of an id.
        Intent page = follow("https://www.songlyrics.example/lyrics/Quillfeather-Parade/Saltmarsh-Morning");
        assertOpens(ExternalNotificationActivity.class, page);
        assertEquals("Quillfeather-Parade/Saltmarsh-Morning", page.getStringExtra("ModelTrackVanityUrlParam"));
    }

    @Test
    public void artistAndAlbumLinksOpenTheirPages() throws Exception {
        Intent artist = follow("mxm://artist/2001");
        assertOpens(ArtistLyricsActivity.class, artist);
        assertEquals(2001L, artist.getLongExtra("MXMCoreArtist.PARAM_NAME_MXMID", 0));
        // The short artist link's last path part, 2002, becomes the artist id.
        assertEquals(2002L, follow("https://shortlink.example/a/2002").getLongExtra("MXMCoreArtist.PARAM_NAME_MXMID", 0));
        Intent album = follow("mxm://album/3001");
        assertOpens(AlbumLyricsActivity.class, album);
        assertEquals(3001L, album.getLongExtra("MXMAlbum.mxm_id", 0));
        assertNotNull(album.getParcelableExtra("MXMAlbum.object"));
    }

    @Test
    public void searchAndMatchLinks() throws Exception {
        Intent search = follow("mxm://search/?q_artist=Quillfeather&q_track=Saltmarsh");
        assertOpens(SearchActivity.class, search);
        assertEquals("Quillfeather Saltmarsh", search.getStringExtra("query"));
        // The colon form carries the query as its last part, and the percent sign in 100% is kept
        // as typed.
        assertEquals("saltmarsh", follow("mxm:search:saltmarsh").getStringExtra("query"));
        assertEquals("100%", follow("mxm:search:100%").getStringExtra("query"));

        // The %20 escapes must come out as spaces, and duration=212 is expected as 212000 in the
        // service's extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://match/?q_artist=Quillfeather%20Parade&q_track=Saltmarsh%20Morning&duration=212"));
        MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class, intent).setup().get();
        // next consumes the recorded ScrobblerService start and passes over any other services'
        // starts; a missing start would leave null and fail on the next line.
        Intent service = StartedServices.next(ScrobblerService.class);
        assertEquals("Saltmarsh Morning", service.getStringExtra("track"));
        assertEquals("Quillfeather Parade", service.getStringExtra("artist"));
        assertEquals(212000L, service.getLongExtra("duration", 0));
        // The scrobbler matches the song: the catcher's loading ends on the song's lyrics.
        Robolectric.buildService(ScrobblerService.class, service).create().startCommand(0, 1);
        // The catcher finishes only after the service, started by hand just above, has matched the
        // song.
        Screen.until(catcher::isFinishing);
        // The song screen must show both the track title and a line of its lyrics, so the match
        // has to have loaded the lyrics too.
        Screen.await(Screen.opened(ExternalNotificationActivity.class), "Saltmarsh Morning", "Gulls are drawing circles on the water");
    }

    @Test
    public void viewLinksOpenTheirScreens() throws Exception {
        assertOpens(PlblActivity.class, follow("mxm://view/nowplaying"));
        assertOpens(StoreActivity.class, follow("mxm://view/inapp"));
        assertOpens(ProfileGamificationActivity.class, follow("mxm://view/profile"));
        Intent dashboard = follow("mxm://view/translate_dashboard");
        assertOpens(CommunityActivity.class, dashboard);
        assertTrue(dashboard.hasExtra(CommunityActivity.EXTRA_ACTION));
        Intent musicId = follow("mxm://view/musicID");
        assertOpens(MusicIdActivity.class, musicId);
        // The autostart extra is read with false as its default, so a link that leaves the extra
        // out fails this check.
        assertTrue(musicId.getBooleanExtra("com.landalor.android.lyrify.ui.fragment.autostart", false));
        // not signed in: favourites ask for the sign-in first
        assertOpens(LoginActivity.class, follow("mxm://view/favorites"));
    }

    @Test
    public void homeUnknownAndEmptyLinksOpenTheHomeScreen() throws Exception {
        // An explicit intent without data is sent to the home screen.
        assertOpens(MainActivity.class, follow(null));
        // another app's explicit intent, without data, closes without an error
        Robolectric.buildActivity(MXMActionCatcherActivity.class, new Intent(app, MXMActionCatcherActivity.class)).setup().destroy();
        assertOpens(MainActivity.class, follow("mxm://home"));
        // A path the catcher does not know falls back to home instead of failing.
        assertOpens(MainActivity.class, follow("mxm://no/such/page"));
        // a code: redeemed, then home
        assertOpens(MainActivity.class, follow("mxm://mic/WELCOME-1"));
        // The code link must also record a ReceiptService start, read after the home screen has
        // been asserted.
        assertNotNull(StartedServices.next(ReceiptService.class));
    }
}
