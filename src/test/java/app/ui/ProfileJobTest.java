/*
 * Covers the signed-in profile screens against LocalServerApp's local server. Each test signs in,
 * opens a ProfileGamificationActivity by sending a deep link to MXMActionCatcherActivity, and
 * waits for texts the server returns. Work that the screens hand to background services
 * (CrowdLyricsService, ProfileEditService, CrowdProfileService) runs only when StartedServices.run
 * is called. The tests therefore call it, and in the list checks they call it inside the waiting
 * loop, so each poll runs requests queued since the last one.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.landalor.android.ui.fragment.profile.ProfileActivityFeedFragment;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C17-C19: profile and gamification, edit profile, favourites, identified songs, activity feed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class ProfileJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a deep link the way the system delivers it and returns the screen it starts. */
    private static ProfileGamificationActivity openLink(String url) {
        // The catcher activity reads the link and starts the profile screen; Robolectric only
        // records that start, and Screen.opened returns the screen.
        Robolectric.buildActivity(MXMActionCatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        return Screen.opened(ProfileGamificationActivity.class);
    }

    @Test
    public void profileShowsRankScoreBadgesAndRankHelp() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        ProfileGamificationActivity profile = openLink("mxm://view/profile");
        Screen.await(profile, "Wren Halloway");
        // Rank, score and a badge that the server returns for the signed-in account.
        assertTrue(Screen.texts(profile).containsAll(java.util.Arrays.asList("Maestro", "1840 points", "First words")));

        // The first badge of the badges row (the top artists' row above it has the same list id).
        java.util.ArrayList<android.view.View> named = new java.util.ArrayList<>();
        // Collects every view with the badge's text; the first one is taken, as the note above
        // explains.
        profile.getWindow().getDecorView().findViewsWithText(named, "First words", android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View firstBadge = named.get(0);
        while (!(firstBadge.getParent() instanceof RecyclerView)) firstBadge = (android.view.View) firstBadge.getParent();
        // A lone ACTION_UP at 0,0 is dispatched as the tap.
        firstBadge.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
        // The badge detail dialog is expected as fragment index 1, after the screen's content
        // fragment.
        DialogFragment badge = (DialogFragment) profile.getSupportFragmentManager().getFragments().get(1);
        assertEquals("First words", ((TextView) badge.getDialog().findViewById(R.id.badge_detail_name)).getText().toString());

        shadowOf(profile).clickMenuItem(R.id.menu_profile_help);
        Intent help = shadowOf(profile).getNextStartedActivity();
        assertEquals(GamificationHelpActivity.class.getName(), help.getComponent().getClassName());
        // The help page link carries the rank name as a query parameter.
        assertTrue(help.getStringExtra(com.landalor.android.ui.fragment.settings.AboutFragment.EXTRA_URL).contains("rank_name=Maestro"));
    }

    @Test
    public void afterAContributionTheProfileKeepsItsBadgesAndShowsItsTopArtists() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // Opens the add-lyrics editor for a track that has no lyrics.
        android.app.Activity editor = CrowdLyricsJobTest.openAddLyrics("Neon Tide");
        ((TextView) editor.findViewById(R.id.crowd_lyrics_view)).setText("Neon on the water");
        // Opens the send option, then picks Send lyrics.
        editor.findViewById(R.id.option_button_tv).performClick();
        Screen.click("Send lyrics");
        // Sending only starts the service; running it posts the lyrics, and the editor finishes
        // afterwards.
        StartedServices.run(CrowdLyricsService.class);
        Screen.until(editor::isFinishing);

        ProfileGamificationActivity profile = openLink("mxm://view/profile");
        // The score rises by 20, from 1840 to 1860, the badge stays, and the track's artist now
        // shows among the top artists.
        Screen.await(profile, "1860 points", "First words", "Nova Tessaly");
    }

    @Test
    public void editProfileSavesTheNewName() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        ProfileGamificationActivity profile = openLink("mxm://view/profile");
        Screen.await(profile, "Wren Halloway");
        shadowOf(profile).clickMenuItem(R.id.menu_edit_profile);
        Screen.until(() -> profile.findViewById(R.id.fragment_profile_edit_btn) != null);
        ((FloatLabelLayout) profile.findViewById(R.id.fragment_profile_edit_firstname_float)).getEditText().setText("Wrenna");
        profile.findViewById(R.id.fragment_profile_edit_btn).performClick();
        // Exactly one queued start of the edit service is run.
        assertEquals(1, StartedServices.run(ProfileEditService.class));
        // Moves the main looper's clock 2 s ahead for the screen's delayed steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screen.until(() -> profile.findViewById(R.id.fragment_profile_edit_btn) == null);
        // Signs in again before reading the account name, which must then hold the new first name.
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        assertEquals("Wrenna Halloway", UserAccountManager.getUserName(app, AccountType.MXM));
    }

    @Test
    public void favouritesIdentifiedSongsAndActivityFeedListTheUsersTracks() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // A favourite, an identified song and the three list requests are queued first; the run
        // call below executes the queued service work.
        CrowdProfileHelper.addFavourite(app, 10001);
        app.startService(new Intent(app, CrowdProfileService.class).setAction(CrowdProfileService.ACTION_MUSICID_ADD).putExtra("track_id", 10004L));
        CrowdProfileHelper.getFavourites(app);
        CrowdProfileHelper.getMusicIdHistory(app);
        CrowdProfileHelper.getProfileActivity(app);
        StartedServices.run(CrowdProfileService.class);

        ProfileGamificationActivity favourites = openLink("mxm://view/favorites");
        // Each poll runs the service again, so loads that the screen queued after opening are sent
        // too.
        Screen.until(() -> { StartedServices.run(CrowdProfileService.class); return Screen.texts(favourites).contains("Saltmarsh Morning"); });
        ProfileGamificationActivity identified = openLink("mxm://view/identified");
        Screen.until(() -> { StartedServices.run(CrowdProfileService.class); return Screen.texts(identified).contains("Glasshouse Weather"); });

        ProfileGamificationActivity profile = openLink("mxm://view/profile");
        profile.switchContent(ProfileActivityFeedFragment.class);
        Screen.until(() -> { StartedServices.run(CrowdProfileService.class); return Screen.texts(profile).contains("Saltmarsh Morning"); });
    }
}
