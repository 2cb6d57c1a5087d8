/*
 * Tests the crowd lyrics editor in CrowdLyricsActivity: adding lyrics from the add dashboard,
 * correcting lyrics from an edit deep link, reviewing from the review dashboard, the reward screen
 * and the guidelines page. The @Before method signs a user in. openAddLyrics reaches the editor
 * through the dashboard. sendCorrection edits the text, sends it and runs CrowdLyricsService until
 * the editor finishes. Posted lyrics are then read back from the server through
 * MxmApplication.getApi().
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
import android.webkit.WebView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C2 add lyrics, C6 review from the dashboard, C9 the reward and the guidelines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class CrowdLyricsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
    }

    /** The add-lyrics editor as the add dashboard opens it for a song without lyrics. */
    static Activity openAddLyrics(String song) throws Exception {
        Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/add_dashboard"))).setup();
        Screen.click(Screen.opened(CommunityActivity.class), song);
        Activity editor = Screen.opened(CrowdLyricsActivity.class);
        // Returns only once the lyrics view is shown, so callers can set its text straight away.
        Screen.until(() -> editor.findViewById(R.id.crowd_lyrics_view).isShown());
        return editor;
    }

    @Test
    public void addedLyricsReachTheServerAndTheRewardShowsThePoints() throws Exception {
        Activity editor = openAddLyrics("Neon Tide");
        ((TextView) editor.findViewById(R.id.crowd_lyrics_view)).setText("Neon on the water\nNeon in the tide");
        // The option button offers "Send lyrics". The post itself happens only when
        // CrowdLyricsService runs, and the editor finishes after that.
        editor.findViewById(R.id.option_button_tv).performClick();
        Screen.click("Send lyrics");
        StartedServices.run(CrowdLyricsService.class);
        Screen.until(editor::isFinishing);

        assertEquals("Neon on the water\nNeon in the tide", MxmApplication.getApi().getLyrics(app, 10005, 0, false, false,
                new MXMTurkey(RequestPriority.FOREGROUND)).getLyrics().getBody());
        Activity reward = Screen.opened(CrowdRewardActivity.class);
        Screen.await(reward, "Lyrics sent!");
        reward.findViewById(R.id.fragment_crowd_reward_cta).performClick();
        // The totals appear only after the reward's call to action is tapped; the 20 is the points
        // for this one submission.
        Screen.await(reward, "1860 points");
        assertEquals("20", ((TextView) reward.findViewById(R.id.crowd_reward_points_points)).getText().toString());
    }

    @Test
    public void correctionShowsOtherUsersLineReportsAndReachesTheServer() throws Exception {
        // A second account reports a mistake on one line of track 10001, with the selected text
        // sent URL-encoded as a JSON array of snippet and position. The first user then signs back
        // in and sees that report in the editor.
        StartedServices.signIn("tomas@example.test", "tomas-pass-1");
        MxmApplication.getApi().postTrackReport(app, "lyrics_report_contain_mistakes",
                "selected_text=" + Uri.encode("[{\"snippet\":\"Grey light folding over every roof\",\"position\":0}]"),
                10001, null, null, "gray, not grey", 0, null, new MXMTurkey(RequestPriority.FOREGROUND));
        StartedServices.signIn("wren@example.test", "wren-pass-1");

        Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://lyrics/10001/edit"))).setup();
        Activity editor = Screen.opened(CrowdLyricsActivity.class);
        Screen.click("Reports");
        // Waits for the "1" label on the Reports view, then clicks it to reveal the report's
        // description and its author.
        Screen.await(editor, "1");
        Screen.click(editor, "1");
        assertTrue(Screen.texts(editor).containsAll(java.util.Arrays.asList("gray, not grey", "Tomas Elbury")));

        // The current sheet is kept so the wait can tell when back has left a different dialog as
        // the latest, the one offering "Edit lyrics".
        Dialog sheet = ShadowDialog.getLatestDialog();
        editor.onBackPressed();
        Screen.until(() -> ShadowDialog.getLatestDialog() != sheet);
        Screen.click("Edit lyrics");
        Screen.await(editor, "Done");
        // Only "Grey light" changes, so the reloaded body must hold the corrected line whole,
        // between newlines.
        sendCorrection(editor, "Grey light", "Gray light");
        // The lyrics reloaded from the server after the post go back to the screen that opened the editor.
        assertTrue(((MXMCoreLyrics) shadowOf(editor).getResultIntent().getParcelableExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS"))
                .getBody().contains("\nGray light folding over every roof\n"));
    }

    @Test
    public void reviewFromTheDashboardShowsTheLyricsAuthor() throws Exception {
        Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/review_dashboard"))).setup();
        Screen.click(Screen.opened(CommunityActivity.class), "Harvest of Small Lights");
        Screen.opened(CrowdLyricsActivity.class);
        StartedServices.run(CrowdLyricsService.class);
        // The service downloads the lyrics under review, then their poll: the author's card shows.
        Screen.until(() -> Screen.shows("Pia Marchetti"));
    }

    @Test
    public void correctionOfASongWithoutSyncedLinesFinishesWithItsReward() throws Exception {
        Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://lyrics/10007/edit"))).setup();
        Activity editor = Screen.opened(CrowdLyricsActivity.class);
        Screen.await(editor, "Done");
        sendCorrection(editor, "a cat on a coat", "a cat on a boat");
        Activity reward = Screen.opened(CrowdRewardActivity.class);
        Screen.await(reward, "Lyrics sent!");
    }

    @Test
    public void guidelinesOpenFromTheEditor() throws Exception {
        Activity editor = openAddLyrics("Neon Tide");
        editor.findViewById(R.id.fragment_fab).performClick();
        Activity guidelines = Screen.opened(CrowdLyricsGuidelinesActivity.class);
        // The shadow WebView records the last URL it was asked to load, which must be the
        // guidelines address.
        assertEquals("https://www.app.example/edit-guidelines",
                shadowOf((WebView) guidelines.findViewById(R.id.webview)).getLastLoadedUrl());
        guidelines.findViewById(R.id.ok_button_tv).performClick();
        assertTrue(guidelines.isFinishing());
    }

    /** Corrects a passage in the open editor and sends it; the service posts it and the editor closes. */
    private static void sendCorrection(Activity editor, String passage, String corrected) {
        TextView lyrics = editor.findViewById(R.id.crowd_lyrics_view);
        // replace changes every occurrence of the passage. The rest of the text is taken from the
        // view, so it stays exactly as loaded.
        lyrics.setText(lyrics.getText().toString().replace(passage, corrected));
        editor.findViewById(R.id.option_button_tv).performClick();
        Screen.click("Send lyrics");
        StartedServices.run(CrowdLyricsService.class);
        Screen.until(editor::isFinishing);
    }
}
