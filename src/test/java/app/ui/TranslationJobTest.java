/*
 * Tests translating lyrics and choosing translations against the local API server. The editor
 * tests pick a target language in LanguageSelectionActivity, pass its result back to the editor
 * with receiveResult, and run TranslationsIntentService by hand twice: once to load the source
 * lines and once after Send to post them. They then read the posted lines back from the API or
 * look for them on the lyrics page and the player. Other tests drive TranslationSelectionView or
 * LanguageSelectionActivity directly to check the language list that is offered.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.service.TrackService;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.ui.testing.BoundService;
import app.ui.testing.FakeMediaStore;
import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C5 translate lyrics: TranslationEditActivity with LanguageSelectionActivity, posting per language. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class TranslationJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Priority used for the tests' direct API calls, shared by every test here.
     */
    private static final MXMTurkey FOREGROUND = new MXMTurkey(RequestPriority.FOREGROUND);

    @Test
    public void aSongTranslatedFromTheMenuShowsItsTranslationWhenItsLanguageIsChosen() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        Activity page = ContributeMenuJobTest.openLyricsPage(10007);
        ContributeMenuJobTest.openContributeMenu(page);
        Screen.click("Translate lyrics");
        Activity editor = Screen.opened(TranslationEditActivity.class);
        // The editor starts the language picker itself; the test builds that activity from the
        // started intent and feeds its result back.
        Intent pick = Screen.started(LanguageSelectionActivity.class);
        Activity languages = Robolectric.buildActivity(LanguageSelectionActivity.class, pick).setup().get();
        ContributeMenuJobTest.press(languages, "Deutsch");
        shadowOf(editor).receiveResult(pick, shadowOf(languages).getResultCode(), shadowOf(languages).getResultIntent());
        // This run loads the source lyrics into the editor; the run after Send posts the
        // translated lines.
        StartedServices.run(TranslationsIntentService.class);
        Screen.await(editor, "Counting the lights on the silver lake");
        String[] german = {"Die Faehre summt ein Lied", "Lampen an Deck", "Die halbe Stadt ist wach", "Sie zaehlt die Lichter"};
        RecyclerView lines = editor.findViewById(R.id.translations_edit_list);
        // Rows without a translated_line view are skipped, and line advances only on rows that
        // have one, so the four German strings fill the first four editable rows in order.
        for (int row = 0, line = 0; row < lines.getChildCount(); row++) {
            TextView translated = lines.getChildAt(row).findViewById(R.id.translated_line);
            if (translated == null) continue;
            // Each edit is made while the field has focus, and focus then moves to the keeper
            // view, as a user leaving the field would.
            translated.requestFocus();
            translated.setText(german[line++]);
            editor.findViewById(R.id.fragment_translation_edit_focus_keeper).requestFocus();
        }
        Screen.click(editor, "Send");
        StartedServices.run(TranslationsIntentService.class);
        Screen.until(editor::isFinishing);
        // All four lines must reach the server under "de".
        assertEquals(4, MxmApplication.getApi().getTranslations(app, 10007, "de", FOREGROUND).getData().getTranslationLines().size());

        Activity again = ContributeMenuJobTest.openLyricsPage(10007);
        // The first click opens the translation choice and the second picks Deutsch in it; the
        // alert's secondary button then closes the alert that follows.
        Screen.click(again, "Deutsch");
        Screen.click("Deutsch");
        Screen.dialog().findViewById(R.id.translation_alert_secondary_button_container).performClick();
        // Original and German lines are shown together on the lyrics page.
        Screen.await(again, "The ferry hums a song nobody wrote", "Die Faehre summt ein Lied", "Sie zaehlt die Lichter");

        // The same check on the player: a library track with the song's title and artist is
        // played, and the player must show the German lines too.
        long song = FakeMediaStore.install().addTrack("Midnight Ferry Song", "Nova Tessaly", "Glasshouse Weather", "Pop", 204);
        BoundService.create(MediaPlaybackService.class);
        SpotifyHelper.playTracks(app, new long[]{song}, 0);
        Activity player = Screen.opened(PlblActivity.class);
        Screen.click(player, "Deutsch");
        Screen.click("Deutsch");
        Screen.dialog().findViewById(R.id.translation_alert_secondary_button_container).performClick();
        Screen.await(player, "The ferry hums a song nobody wrote", "Die Faehre summt ein Lied", "Sie zaehlt die Lichter");
    }

    @Test
    public void theLanguageListSetAgainListsEachLanguageOnce() throws Exception {
        TranslationSelectionView languages = openLanguages();
        List<String> shown = Screen.texts(Screen.dialog());
        languages.setTranslationsList(new ArrayList<>(), "en");
        languages.findViewById(R.id.fragment_translation_selection_list).requestLayout(); // the list's next layout pass
        // Setting the same list a second time, followed by a layout pass, must leave the dialog's
        // texts unchanged, so no language shows up twice.
        assertEquals(shown, Screen.texts(Screen.dialog()));
    }

    @Test
    public void aLanguageListSetWhileItShowsIsTheOneShown() throws Exception {
        TranslationSelectionView languages = openLanguages();
        languages.setTranslationsList(new ArrayList<>(), "de");
        List<String> shown = Screen.texts(Screen.dialog());
        // The entry right after the "Original" label is the language just set, Deutsch.
        assertEquals("Deutsch", shown.get(shown.indexOf(app.getString(R.string.translations_original)) + 1));
    }

    /** The translations dialog of song 10007's lyrics page, opened by its translate button. */
    private static TranslationSelectionView openLanguages() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        Activity page = ContributeMenuJobTest.openLyricsPage(10007);
        page.findViewById(R.id.fragment_lyrics_translate).performClick();
        Screen.until(() -> Screen.shows("English"));
        // The view is looked up in the dialog only once "English" shows, so the list has been
        // filled before callers use it.
        return Screen.dialog().findViewById(R.id.dialog_translation_selection_view);
    }

    @Test
    public void aSongWithoutTranslationStatusListsItsOriginalLanguage() throws Exception {
        SearchJobTest.appStarted();
        // as the translations dialog sets it for a track that came without translation status;
        // the start's config task refills the config's languages meanwhile, so it is set until they are in
        TranslationSelectionView languages = new TranslationSelectionView(app);
        Screen.until(() -> {
            // The list is set again on each retry until it reads exactly Original and English.
            languages.setTranslationsList(null, "en");
            return Screen.texts(languages).equals(List.of("Original", "English"));
        });
    }

    @Test
    public void aTranslatedLineReachesTheServerUnderTheChosenLanguage() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // The editor as CrowdMenuHelper.startTranslationEdit opens it, for a song not translated yet, without a language.
        ModelTrack model = TrackService.getModelTrack(app, 10003, -1,
                new TrackEntry(-1, -1, -1, null, null, null, null, null, -1, null, null), false, false, "default", FOREGROUND);
        Intent open = new Intent(app, TranslationEditActivity.class)
                .putExtra("TranslationEditActivity.EXTRA_TRACK", (Parcelable) model.getTrack())
                .putExtra("TranslationEditActivity.EXTRA_LYRICS", (Parcelable) model.getLyrics())
                .putExtra("TranslationEditActivity.EXTRA_TRANSLATION", (Parcelable) model.getTranslation())
                .putExtra("TranslationEditActivity.EXTRA_SOURCE", CrowdMenuHelper.TranslationEntrySource.CROWD_MENU.ordinal())
                .putExtra("TranslationEditActivity.EXTRA_CONTEXT", CrowdMenuHelper.ViewPlacement.PLAYER.ordinal());
        Activity editor = Robolectric.buildActivity(TranslationEditActivity.class, open).setup().get();
        Intent pick = null;
        // Skips any other activities the editor started before the language picker.
        while (pick == null || !pick.getComponent().getClassName().equals(LanguageSelectionActivity.class.getName())) {
            pick = shadowOf(editor).getNextStartedActivity();
        }
        Activity languages = Robolectric.buildActivity(LanguageSelectionActivity.class, pick).setup().get();
        ContributeMenuJobTest.press(languages, "Deutsch");
        shadowOf(editor).receiveResult(pick, shadowOf(languages).getResultCode(), shadowOf(languages).getResultIntent());
        StartedServices.run(TranslationsIntentService.class);
        Screen.await(editor, "She drew the rivers before they were there");
        // The editor's header names the chosen target language.
        assertEquals("Deutsch", ((TextView) editor.findViewById(R.id.fragment_edit_translation_header_language_to)).getText().toString());

        editor.findViewById(R.id.translated_line).requestFocus();
        ((TextView) editor.findViewById(R.id.translated_line)).setText("Sie zeichnete die Fluesse");
        editor.findViewById(R.id.fragment_translation_edit_focus_keeper).requestFocus();
        Screen.click(editor, "Send");
        StartedServices.run(TranslationsIntentService.class);
        Screen.until(editor::isFinishing);

        MXMCoreTranslation.TranslationLine line = MxmApplication.getApi().getTranslations(app, 10003, "de", FOREGROUND)
                .getData().getTranslationLines().get(0);
        // On the server, snippet holds the source line and description holds its translation.
        assertEquals("She drew the rivers before they were there", line.snippet);
        assertEquals("Sie zeichnete die Fluesse", line.description);
    }

    @Test
    public void tappingAnUnfinishedTranslationLeavesTheLyricsPageAsItWas() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        JSONArray french = new JSONArray();
        for (String line : new String[]{"The ferry hums a song nobody wrote", "Lamps on the deck and a cat on a coat", "Half of the city is still awake"}) {
            // Three lines are posted for French, each with "Le bac" as its translation, so the
            // song has a French translation that is not finished.
            french.put(new JSONObject().put("snippet", line).put("description", "Le bac").put("selected_language", "fr"));
        }
        MxmApplication.getApi().postTranslations(app, 10007, french.toString(), null, FOREGROUND);
        Activity page = ContributeMenuJobTest.openLyricsPage(10007);
        Screen.click(page, app.getString(R.string.languages));
        // Counts track.stores.get calls before the tap; the same count afterwards shows that
        // choosing French did not reload the page.
        int loads = LocalServerApp.server.callCount("track.stores.get");
        Screen.click(Screen.dialog(), "Français");
        // A real one-second pause gives any background reload time to start before the counts are
        // compared.
        Thread.sleep(1000);
        Screen.await(page, "Lamps on the deck and a cat on a coat");
        assertEquals(loads, LocalServerApp.server.callCount("track.stores.get"));
    }

    @Test
    public void languagesAreOfferedForASongWithoutTranslationStatus() throws Exception {
        ModelTrack model = new ModelTrack();
        // The track carries only an id and a name, with no translation status, yet the picker must
        // still list Deutsch.
        model.setTrack(new MXMCoreTrack(new JSONObject().put("track_id", 10003).put("track_name", "The Cartographer's Dream")));
        Intent pick = new Intent(app, LanguageSelectionActivity.class)
                .putExtra("LanguageSelectionActivityEXTRA_ORIGINAL_LANGUAGE", "en")
                .putExtra("LanguageSelectionActivityEXTRA_MODEL_TRACK", (Parcelable) model);
        Screen.await(Robolectric.buildActivity(LanguageSelectionActivity.class, pick).setup().get(), "Deutsch");
    }
}
