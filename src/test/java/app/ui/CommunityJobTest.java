/*
 * Exercises the contribute hub in CommunityActivity, its dashboard deep links, sign-out, and the
 * weekly and artist leaderboards against the local server. The @Before method signs a user in, so
 * the hub loads that user's profile. Tests that switch accounts to prepare server state sign that
 * user back in before opening any screen. Deep links go through MXMActionCatcherActivity, which
 * starts CommunityActivity, and LocalServerApp.server.callCount checks how often a server method
 * was called.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C1 the contribute hub and its dashboards; C12 the weekly and the artist leaderboards. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "en-rGB-w400dp-h900dp")
public class CommunityJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hubGreetsTheUserAndTheAddDashboardListsSongsWithoutLyrics() throws Exception {
        Activity hub = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        Screen.await(hub, "Wren", "Road to level 6");

        Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/add_dashboard"))).setup();
        Activity dashboard = Screen.opened(CommunityActivity.class);
        Screen.await(dashboard, "Neon Tide");
        TextView tabTitle = dashboard.findViewById(R.id.title);
        // The test runs in native graphics mode so the TextView gets a real measured height; the
        // title must be at least one line tall for its text to show.
        assertTrue(tabTitle.getHeight() >= tabTitle.getLineHeight());
        // Opening the dashboard must request the songs without lyrics exactly once.
        assertEquals(1, LocalServerApp.server.callCount("crowd.user.suggestion.lyrics.get"));
    }

    @Test
    public void theDashboardStaysAfterTheUserLeavesItAndReturnsTwice() throws Exception {
        Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/add_dashboard"))).setup();
        ActivityController<CommunityActivity> dashboard =
                Robolectric.buildActivity(CommunityActivity.class, Screen.started(CommunityActivity.class)).setup();
        Screen.await(dashboard.get(), "Neon Tide");
        // Two pause and resume cycles stand for leaving the dashboard and coming back twice; the
        // song must still be listed after the second return.
        dashboard.pause().resume().pause().resume();
        Screen.await(dashboard.get(), "Neon Tide");
    }

    @Test
    public void hubOffersLogInAgainAfterEachSignOut() throws Exception {
        Activity hub = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        Screen.await(hub, "Wren");
        // Two rounds make sure sign-out also works after signing back in, not only the first time.
        for (int signOut = 1; signOut <= 2; signOut++) {
            Robolectric.buildActivity(MXMLogoutActivity.class).setup();
            // Confirms the sign-out in the dialog the logout activity shows. StartedServices.run
            // then executes CredentialService before the hub is checked.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_account_confirm_btn_positive).performClick();
            StartedServices.run(CredentialService.class);
            // Screen.await returns the screen's texts, so one call both waits for "Log in" and
            // shows whether the user's name is still there.
            assertFalse(Screen.await(hub, "Log in").contains("Wren"));
            StartedServices.signIn("wren@example.test", "wren-pass-1");
            Screen.await(hub, "Wren");
        }
    }

    @Test
    public void weeklyLeaderboardOpensFromTheHubInWeeklyOrder() throws Exception {
        // Wren reviews (2 points this week); Quinn, signed up on this device (in Wren's country),
        // adds lyrics (20): the week ranks Quinn first, though Wren has more points in all.
        MXMTurkey foreground = new MXMTurkey(RequestPriority.FOREGROUND);
        // The vote needs the lyrics id, so the lyrics are fetched first; both calls run as the
        // user signed in by @Before.
        long lyricsId = MxmApplication.getApi().getLyrics(app, 10008, 0, false, false, foreground).getLyrics().getLyricsId();
        MxmApplication.getApi().postLyricsVote(app, 10008, lyricsId, true, "lyrics", null, foreground);
        // The lyrics post after signUp counts for the new account. Signing the first user in again
        // afterwards makes the board label that user "You".
        MxmApplication.getApi().signUp(app, "Quinn", "Ashby", "quinn@example.test", "quinn-pass-1");
        MxmApplication.getApi().postLyrics(app, 10005, 0, null, null, null, null, "Neon on the water", false, null, foreground);
        StartedServices.signIn("wren@example.test", "wren-pass-1");

        Activity hub = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        Screen.await(hub, "Community");
        RecyclerView list = hub.findViewById(R.id.fragment_contribute_list);
        // The weekly board is the last row of the hub's list, so scrolling to the end binds it
        // before its "view all" link is looked up.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // findViewById returns null until that row is bound, hence the wait before the click.
        Screen.until(() -> !Screen.texts(hub).isEmpty() && hub.findViewById(R.id.view_all_tv) != null);
        hub.findViewById(R.id.view_all_tv).performClick();
        List<String> board = Screen.await(hub, "Quinn Ashby", "You");
        // A lower index means a higher place on the board.
        assertTrue(board.indexOf("Quinn Ashby") < board.indexOf("You"));
    }

    @Test
    public void artistLeaderboardRanksWhoContributedToTheArtist() throws Exception {
        MxmApplication.getApi().postLyrics(app, 10005, 0, null, null, null, null, "Neon on the water", false, null,
                new MXMTurkey(RequestPriority.FOREGROUND));
        // Builds the artist from JSON under the "artist" key, so the leaderboard opens directly
        // with no artist page loaded.
        MXMCoreArtist artist = new MXMCoreArtist(app, new JSONObject(
                "{\"artist\":{\"artist_id\":2002,\"artist_name\":\"Nova Tessaly\"}}"), "artist");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ArtistLeaderboardActivity.start(from, artist, "artist_detail");
        Activity board = Screen.opened(ArtistLeaderboardActivity.class);
        Screen.await(board, "You");
        // The single lyrics post made above is worth 20 points, the score expected for the
        // signed-in user.
        assertEquals("20", ((TextView) board.findViewById(R.id.profile_gamification_user_score)).getText().toString());
    }
}
