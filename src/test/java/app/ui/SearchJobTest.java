/*
 * Checks text search from query to results: local library tracks from a fake media store, plus the
 * server catalogue. It also covers the empty state, the search key on a lyrics screen, and a
 * chosen result's lyrics screen with its overflow sheet, translations and favourite flow. setUp
 * seeds one local track and starts the main activity until it holds a user token. search and show
 * open SearchActivity and keep running MusicService until the wanted texts appear. overflow opens
 * the lyrics screen's bottom sheet between looper idles. The SystemSearch shadow answers
 * SearchManager's lookup so that onSearchRequested finds the searchable activity.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.widget.SearchView;

import com.landalor.android.model.MXMTurkey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** L7 search by text (catalogue and local library) and L5 the lyrics of a chosen catalogue track. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class SearchJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The seeded local song is what the searches for "the" must list next to catalogue
        // results.
        FakeMediaStore.install().addTrack("The Demo Tape", "Home Taper", "Cassettes", null, 3);
        // The user opens the app before searching: without its device id and token yet, the
        // catalogue search would be refused.
        appStarted();
    }

    /** The search screen for a typed query, once the texts show. */
    private Activity search(String query, String... wanted) {
        // The query is passed in the query extra, not through ACTION_SEARCH, which the newIntent
        // test uses instead.
        Activity screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("query", query)).setup().get();
        show(screen, wanted);
        return screen;
    }

    /** Waits for the texts while the search services the screen started run. */
    private static void show(Activity screen, String... wanted) {
        // StartedServices.run is called on each poll so the search requests the screen queued get
        // executed. The >= 0 comparison only places that call inside the condition; the texts
        // check decides. containsAll holds when every wanted text is on screen, trivially so when
        // none are wanted.
        Screen.until(() -> StartedServices.run(MusicService.class) >= 0 && Screen.texts(screen).containsAll(List.of(wanted)));
    }

    /** The app as the user starts it (the launcher), once it holds its user token. */
    static void appStarted() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls until ConfigManager reports a user token, which arrives some time after the
        // launcher screen is set up.
        Screen.until(ConfigManager::hasUserToken);
    }

    /** The lyrics screen's overflow menu (a bottom sheet). */
    static void overflow(Activity lyrics) {
        // Idling before the click lets the menu be built; idling after lets the sheet appear
        // before callers fetch it with Screen.dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(lyrics).clickMenuItem(R.id.menu_overflow);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void searchShowsLocalAndCatalogueSongsAndAllOfThem() throws Exception {
        // "the" must match the local track, at least one catalogue track and the show-all entry,
        // with a single macro.search call to the server.
        Activity screen = search("the", "The Demo Tape", "The Cartographer's Dream", app.getString(R.string.show_all_tracks));
        assertTrue(Screen.texts(screen).containsAll(List.of("Home Taper - Cassettes", "Quillfeather Parade")));
        assertEquals(1, LocalServerApp.server.callCount("macro.search"));

        // Show all must bring in catalogue tracks beyond the first results.
        Screen.click(screen, app.getString(R.string.show_all_tracks));
        show(screen, "Midnight Ferry Song", "Harvest of Small Lights", "Glasshouse Weather");
    }

    @Test
    public void aSecondSearchAfterComingBackShowsItsResults() throws Exception {
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("query", "the")).setup();
        show(screen.get(), "The Demo Tape");
        // Another screen or app, then back to the results; then a new search.
        screen.pause().stop().restart().start().resume();
        screen.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kites")).resume();
        show(screen.get(), "Kites Without Strings");
    }

    @Test
    @Config(shadows = SystemSearch.class)
    public void theSearchKeyOnALyricsScreenOpensTheSearch() throws Exception {
        // A result opens PushNotificationActivity, the same lyrics screen a push notification
        // opens.
        Screen.click(search("glasshouse", "Glasshouse Weather"), "Glasshouse Weather");
        PushNotificationActivity lyrics = Screen.opened(PushNotificationActivity.class);
        // onSearchRequested returns true once SearchManager yields searchable info, which the
        // SystemSearch shadow supplies.
        assertTrue(lyrics.onSearchRequested());
        Dialog search = ShadowDialog.getLatestDialog();
        assertNotNull("no search field", search);
        // The search dialog's field is found by the framework's own id; setQuery with submit true
        // fires the search intent.
        SearchView field = search.findViewById(Resources.getSystem().getIdentifier("search_view", "id", "android"));
        field.setQuery("ferry", true);
        Intent started = Screen.started(SearchActivity.class);
        // The search started from the lyrics screen must reach SearchActivity as ACTION_SEARCH
        // with the text in SearchManager.QUERY.
        assertEquals("ferry", started.getStringExtra(SearchManager.QUERY));
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
    }

    /**
     * The system's search service (Robolectric's answers null for every screen): a screen's search
     * goes to the activity that its app's default_searchable names.
     */
    @Implements(SearchManager.class)
    public static class SystemSearch {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName screen) throws Exception {
            // Reads android.app.default_searchable from the application meta-data, then the named
            // activity's android.app.searchable XML. It builds SearchableInfo from both and
            // returns null when the app names no searchable activity.
            Application app = RuntimeEnvironment.getApplication();
            Bundle meta = app.getPackageManager().getApplicationInfo(screen.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String name = meta == null ? null : meta.getString("android.app.default_searchable");
            if (name == null) return null;
            ActivityInfo searchable = app.getPackageManager().getActivityInfo(new ComponentName(screen.getPackageName(), name), PackageManager.GET_META_DATA);
            XmlResourceParser xml = searchable.loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
            // getActivityMetaData is not public, hence the reflective call.
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData", ClassParameter.from(Context.class, app),
                    ClassParameter.from(XmlPullParser.class, xml), ClassParameter.from(ComponentName.class, new ComponentName(screen.getPackageName(), name)));
        }
    }

    @Test
    public void searchWithoutHitsShowsTheEmptyState() throws Exception {
        // The empty state picks one of several messages from the array, so finding any of them
        // passes.
        List<String> messages = Arrays.asList(app.getResources().getStringArray(R.array.error_no_lyrics_search_result));
        Activity screen = search("zzyzx");
        Screen.until(() -> StartedServices.run(MusicService.class) >= 0 && Screen.texts(screen).stream().anyMatch(messages::contains));
    }

    @Test
    public void chosenSongShowsLyricsTranslationFavouriteAndArtist() throws Exception {
        Activity screen = search("kites", "Kites Without Strings");
        // Signing in before the favourite tap makes it post directly; without an account the login
        // screen opens, as favouriteWithoutAccountAsksToSignIn shows.
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        JSONArray french = new JSONArray();
        String[][] lines = {{"We ran up the hill with our kites in the wind", "Nous avons couru"},
                {"Nobody told us where the sky would begin", "Personne ne savait"},
                {"Let them go, let them go", "Laisse-les partir"}, {"Kites without strings over the snow", "Cerfs-volants"}};
        // Each entry pairs an original line (snippet) with its French text (description) for track
        // 10002, posted to the server before the lyrics screen opens.
        for (String[] l : lines) {
            french.put(new JSONObject().put("snippet", l[0]).put("description", l[1]).put("selected_language", "fr"));
        }
        MxmApplication.getApi().postTranslations(app, 10002, french.toString(), null, new MXMTurkey(RequestPriority.FOREGROUND));

        Screen.click(screen, "Kites Without Strings");
        PushNotificationActivity lyrics = Screen.opened(PushNotificationActivity.class);
        Screen.await(lyrics, "Let them go, let them go", "Kites without strings over the snow");

        // The favourite goes through CrowdProfileService, so the server post is counted only after
        // that service runs.
        overflow(lyrics);
        Screen.click(Screen.dialog(), app.getString(R.string.bottom_sheet_add_favorite));
        StartedServices.run(CrowdProfileService.class);
        assertEquals(1, LocalServerApp.server.callCount("crowd.user.track.favourite.post"));

        overflow(lyrics);
        Screen.click(Screen.dialog(), app.getString(R.string.context_menu_artist_go_to));
        // The go-to-artist entry starts an activity carrying the catalogue artist id 2001.
        assertEquals(2001L, shadowOf(app).getNextStartedActivity().getLongExtra("MXMCoreArtist.PARAM_NAME_MXMID", 0));

        // Picking Français and confirming in the translation dialog makes the screen show the
        // posted French lines and the language name.
        Screen.click(lyrics, app.getString(R.string.languages));
        Screen.click(Screen.dialog(), "Français");
        Screen.dialog().findViewById(R.id.translation_alert_secondary_button_container).performClick();
        Screen.await(lyrics, "Laisse-les partir", "Français");
    }

    /** A song's lyrics page, found by search, whose overflow's favourite is tapped without an account. */
    private PushNotificationActivity favouriteBeforeSigningIn() throws Exception {
        // Not signed in, the favourite tap leads to LoginActivity instead of a server post.
        Screen.click(search("glasshouse", "Glasshouse Weather"), "Glasshouse Weather");
        PushNotificationActivity lyrics = Screen.opened(PushNotificationActivity.class);
        Screen.await(lyrics, "Tomatoes and thunder, the radio low");
        overflow(lyrics);
        Screen.click(Screen.dialog(), app.getString(R.string.bottom_sheet_add_favorite));
        return lyrics;
    }

    @Test
    public void favouriteWithoutAccountAsksToSignIn() throws Exception {
        favouriteBeforeSigningIn();
        // The login screen must be the next started activity, with nothing posted to the server.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, LocalServerApp.server.callCount("crowd.user.track.favourite.post"));
    }

    @Test
    public void favouriteAskedBeforeSigningInIsAddedAfterIt() throws Exception {
        PushNotificationActivity lyrics = favouriteBeforeSigningIn();
        // The login intent is reused as the result so the lyrics screen gets RESULT_OK for the
        // request it made. After the sign-in, the pending favourite is posted once
        // CrowdProfileService runs.
        Intent login = shadowOf(app).getNextStartedActivity();
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        shadowOf(lyrics).receiveResult(login, Activity.RESULT_OK, login);
        StartedServices.run(CrowdProfileService.class);
        assertEquals(1, LocalServerApp.server.callCount("crowd.user.track.favourite.post"));
    }
}
