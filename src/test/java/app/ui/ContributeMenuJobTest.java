package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.plbl.LyricsFragment;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.testing.FreshApp;
import app.ui.testing.Idle;
import app.ui.testing.Screen;
import app.ui.testing.Sheets;
import app.ui.testing.StartedServices;

/** C10 a track's contribute menu and latest activities; from it, C6 review and vote and C7 report a mistake. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshApp.class)
public class ContributeMenuJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private static final MXMTurkey FOREGROUND = new MXMTurkey(RequestPriority.FOREGROUND);

    /** The lyrics page of a track as its deep link opens it. */
    static Activity openLyricsPage(long trackId) throws Exception {
        Activity link = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://lyrics/" + trackId))).setup().get();
        Idle.until(() -> shadowOf(link).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(ExternalNotificationActivity.class,
                shadowOf(link).getNextStartedActivity()).setup().get();
        Idle.until(() -> Screen.texts(page).contains("Lyrics contributed by the users of this server"));
        return page;
    }

    /** The contribute sheet, as the lyrics page's crowd button opens it. */
    static Dialog openContributeMenu(Activity page) throws Exception {
        ((LyricsFragment) ((MxmActivity) page).getSupportFragmentManager()
                .findFragmentByTag(LyricsFragment.getTAG())).openCrowdEditor();
        Sheets.until(() -> Sheets.shows("Review lyrics"));
        StartedServices.run(CrowdLyricsService.class);
        Sheets.until(() -> !Sheets.latest().findViewById(R.id.bs_attribution_review_loader).isShown());
        return Sheets.latest();
    }

    /**
     * Clicks the text once the screen shows it. The report lists ignore taps in the first 500 ms
     * of their wall-clock life (System.currentTimeMillis), so a user's pause comes first.
     */
    static void press(Activity screen, String text) throws Exception {
        try {
            Sheets.until(() -> Screen.texts(screen).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no '" + text + "' in " + Screen.texts(screen));
        }
        Thread.sleep(600);
        Screen.click(screen, text);
    }

    /** Signs in through the app, which then loads the user's crowd profile. */
    static void signIn(String email, String password) throws Exception {
        StartedServices.signIn(email, password);
        StartedServices.run(CrowdProfileService.class);
    }

    @Test
    public void latestActivitiesShowWhoContributed() throws Exception {
        signIn("wren@example.test", "wren-pass-1");
        Dialog menu = openContributeMenu(openLyricsPage(10008));
        menu.findViewById(R.id.bottom_sheet_contribute_latest_activities).performClick();
        Sheets.until(() -> Sheets.shows("Pia Marchetti"));
    }

    @Test
    public void thirdVoteFromTheMenuClosesTheReview() throws Exception {
        StartedServices.signIn("tomas@example.test", "tomas-pass-1");
        long lyricsId = MxmApplication.getApi().getLyrics(app, 10008, 0, false, false, FOREGROUND).getLyrics().getLyricsId();
        MxmApplication.getApi().postLyricsVote(app, 10008, lyricsId, true, "lyrics", null, FOREGROUND);
        MxmApplication.getApi().signUp(app, "Quinn", "Ashby", "quinn@example.test", "quinn-pass-1");
        MxmApplication.getApi().postLyricsVote(app, 10008, lyricsId, true, "lyrics", null, FOREGROUND);
        signIn("wren@example.test", "wren-pass-1");

        Activity page = openLyricsPage(10008);
        openContributeMenu(page);
        Sheets.click("Review lyrics");
        Activity review = Robolectric.buildActivity(CrowdLyricsActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        StartedServices.run(CrowdLyricsService.class);
        Sheets.until(() -> Sheets.shows("Pia Marchetti"));
        Sheets.tap(R.id.review_changes_tv);
        Sheets.until(() -> Sheets.shows("Not sure"));
        Sheets.tap(R.id.yes_button);
        review.findViewById(R.id.option_button_tv).performClick();
        StartedServices.run(CrowdLyricsService.class);
        Idle.until(review::isFinishing);

        assertEquals(CrowdRewardActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((MXMCoreLyrics) MxmApplication.getApi().getLyrics(app, 10008, 0, false, true, FOREGROUND).getLyrics()).isVerified());
    }

    @Test
    public void wrongLyricsReportReachesTheServer() throws Exception {
        signIn("wren@example.test", "wren-pass-1");
        Activity page = openLyricsPage(10002);
        openContributeMenu(page);
        Sheets.click("Wrong lyrics");
        Activity report = Robolectric.buildActivity(CrowdMenuSource.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        for (String step : new String[]{"Wrong Lyrics", "Contains mistakes", "Let them go, let them go", "Next"}) {
            press(report, step);
        }
        ((EditText) report.findViewById(R.id.edit_text)).setText("kites, not kits");
        press(report, "Done");
        Sheets.until(() -> Screen.texts(report).contains("The community received your feedback. Thanks!"));

        MXMCoreFeedback sent = (MXMCoreFeedback) MxmApplication.getApi().getTrackReports(app, 10002, 0, FOREGROUND).getList().get(0);
        assertEquals(MXMCoreFeedback.FeedbackType.LYRICS_REPORT_CONTAIN_MISTAKES, sent.getFeedbackType());
        assertEquals("kites, not kits", sent.getDescription());
        assertEquals("Let them go, let them go", sent.getSelectedTexts().get(0).getSnippet());
    }
}
