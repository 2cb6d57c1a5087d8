/*
 * Tests a track's contribute sheet and the screens it leads to: latest activities, editing, review
 * and vote, and a mistake report. The static helpers are used in this order. openLyricsPage opens
 * the page from a lyrics deep link. openContributeMenu taps the crowd button and returns the
 * sheet's dialog once it has loaded. press taps one report step after a delay. Outcomes are
 * checked on screen and by reading them back from the server through MxmApplication.getApi().
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C10 a track's contribute menu and latest activities; from it, C6 review and vote and C7 report a mistake. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class ContributeMenuJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every direct API call in these tests.
     */
    private static final MXMTurkey FOREGROUND = new MXMTurkey(RequestPriority.FOREGROUND);

    /** The lyrics page of a track as its deep link opens it. */
    static Activity openLyricsPage(long trackId) throws Exception {
        Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://lyrics/" + trackId))).setup();
        // The lyrics deep link opens ExternalNotificationActivity. Waiting for the attribution
        // line means callers get a page that has finished showing its lyrics.
        Activity page = Screen.opened(ExternalNotificationActivity.class);
        Screen.await(page, "Lyrics contributed by the users of this server");
        return page;
    }

    /** The contribute sheet, as the crowd button of the lyrics page or the player opens it. */
    static Dialog openContributeMenu(Activity page) throws Exception {
        // The button must be shown, not merely present, before it is clicked.
        assertTrue(page.findViewById(R.id.lyrics_crowd_button).isShown());
        page.findViewById(R.id.lyrics_crowd_button).performClick();
        // The sheet appears before its data. Running CrowdLyricsService and waiting for the review
        // loader to hide means the returned dialog has its avatars and actions filled in.
        Screen.until(() -> Screen.shows("Review lyrics"));
        StartedServices.run(CrowdLyricsService.class);
        Screen.until(() -> !ShadowDialog.getLatestDialog().findViewById(R.id.bs_attribution_review_loader).isShown());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the text once the screen shows it, after the pause the report lists want (they ignore taps in their first 500 ms, on the wall clock). */
    static void press(Activity screen, String text) throws Exception {
        Screen.await(screen, text);
        // A 600 ms sleep clears the 500 ms window with 100 ms to spare. A real sleep is needed
        // because the window is measured on the wall clock, which Robolectric's scheduler does not
        // advance.
        Thread.sleep(600);
        Screen.click(screen, text);
    }

    @Test
    public void latestActivitiesShowWhoContributed() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        Dialog menu = openContributeMenu(openLyricsPage(10008));
        menu.findViewById(R.id.bottom_sheet_contribute_latest_activities).performClick();
        Screen.until(() -> Screen.shows("Pia Marchetti"));
    }

    @Test
    public void aTrackUpdateKeepsOneAvatarPerContributorInTheSheet() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        FragmentActivity page = (FragmentActivity) openLyricsPage(10008);
        ViewGroup avatars = openContributeMenu(page).findViewById(R.id.bottom_sheet_contribute_avatar_group);
        // The update passes back the same track the sheet already holds, so the avatar count taken
        // here must not change.
        int shown = avatars.getChildCount();
        // As the lyrics screen passes its track on to the open sheet when the track is updated.
        Fragment sheet = page.getSupportFragmentManager().findFragmentByTag("ContributeDialogFragment");
        ContributeDialogFragment.updateTrack(page.getSupportFragmentManager(), sheet.getArguments().getParcelable("ModelTrackParam"));
        assertEquals(shown, avatars.getChildCount());
    }

    @Test
    public void editFromTheSheetOfTheLyricsPageAndOfThePlayerOpensTheEditor() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        Activity page = openLyricsPage(10007);
        openContributeMenu(page);
        Screen.click("Edit lyrics");
        assertEquals("ACTION_EDIT_LYRICS", Screen.started(CrowdLyricsActivity.class).getAction());

        // Second half: a local song played through MediaPlaybackService opens the player, whose
        // crowd button must lead to the same edit action.
        long song = FakeMediaStore.install().addTrack("Midnight Ferry Song", "Nova Tessaly", "Glasshouse Weather", "Pop", 204);
        BoundService.create(MediaPlaybackService.class);
        SpotifyHelper.playTracks(app, new long[]{song}, 0);
        Activity player = Screen.opened(PlblActivity.class);
        Screen.await(player, "The ferry hums a song nobody wrote");
        openContributeMenu(player);
        Screen.click("Edit lyrics");
        assertEquals("ACTION_EDIT_LYRICS", Screen.started(CrowdLyricsActivity.class).getAction());
    }

    @Test
    public void thirdVoteFromTheMenuClosesTheReview() throws Exception {
        // Two votes come before the signed-in user's: one from this account and one from a freshly
        // signed-up account. The user's vote from the menu is therefore the third.
        StartedServices.signIn("tomas@example.test", "tomas-pass-1");
        long lyricsId = MxmApplication.getApi().getLyrics(app, 10008, 0, false, false, FOREGROUND).getLyrics().getLyricsId();
        MxmApplication.getApi().postLyricsVote(app, 10008, lyricsId, true, "lyrics", null, FOREGROUND);
        MxmApplication.getApi().signUp(app, "Quinn", "Ashby", "quinn@example.test", "quinn-pass-1");
        MxmApplication.getApi().postLyricsVote(app, 10008, lyricsId, true, "lyrics", null, FOREGROUND);
        StartedServices.signIn("wren@example.test", "wren-pass-1");

        Activity page = openLyricsPage(10008);
        openContributeMenu(page);
        Screen.click("Review lyrics");
        Activity review = Screen.opened(CrowdLyricsActivity.class);
        StartedServices.run(CrowdLyricsService.class);
        Screen.until(() -> Screen.shows("Pia Marchetti"));
        // Opens the changes, answers yes, then the option button submits the vote. Running the
        // service posts it, after which the review activity finishes.
        Screen.tap(R.id.review_changes_tv);
        Screen.until(() -> Screen.shows("Not sure"));
        Screen.tap(R.id.yes_button);
        review.findViewById(R.id.option_button_tv).performClick();
        StartedServices.run(CrowdLyricsService.class);
        Screen.until(review::isFinishing);

        // Closing the review must start the reward screen and leave the lyrics verified when they
        // are read back. This read passes true as its fifth argument, unlike the earlier calls.
        assertEquals(CrowdRewardActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((MXMCoreLyrics) MxmApplication.getApi().getLyrics(app, 10008, 0, false, true, FOREGROUND).getLyrics()).isVerified());
    }

    @Test
    public void wrongLyricsReportReachesTheServer() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        Activity page = openLyricsPage(10002);
        openContributeMenu(page);
        Screen.click("Wrong lyrics");
        Activity report = Screen.opened(CrowdMenuSource.class);
        // Walks the report flow by its visible labels: report type, kind of mistake, the selected
        // line, then Next. Each step goes through press because of the tap delay.
        for (String step : new String[]{"Wrong Lyrics", "Contains mistakes", "Let them go, let them go", "Next"}) {
            press(report, step);
        }
        ((EditText) report.findViewById(R.id.edit_text)).setText("kites, not kits");
        press(report, "Done");
        Screen.await(report, "The community received your feedback. Thanks!");

        // Reads the first report for the track back from the server and checks its type, typed
        // description and selected snippet.
        MXMCoreFeedback sent = (MXMCoreFeedback) MxmApplication.getApi().getTrackReports(app, 10002, 0, FOREGROUND).getList().get(0);
        assertEquals(MXMCoreFeedback.FeedbackType.LYRICS_REPORT_CONTAIN_MISTAKES, sent.getFeedbackType());
        assertEquals("kites, not kits", sent.getDescription());
        assertEquals("Let them go, let them go", sent.getSelectedTexts().get(0).getSnippet());
    }
}
