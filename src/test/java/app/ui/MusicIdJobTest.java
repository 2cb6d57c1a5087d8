/*
 * Covers music ID on LocalServerApp. listen opens the recognition screen the way the widget or a
 * deep link does and runs the service it queued; recognition then ends without a match.
 * placeWidget puts one of the app's widget providers on a shadow home screen: it checks the
 * provider's manifest entry, binds an id and delivers the update broadcast to that provider alone,
 * then returns the view drawn for that id. Whether the microphone feature exists and whether an
 * account is signed in decide what the screen and its history menu do.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.landalor.android.appwidget.AppWidgetFingerprint;
import com.landalor.android.appwidget.AppWidgetFingerprintIcon;
import com.landalor.android.model.MXMFingerprint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** L10 music ID: the recognition (its SDK a stand-in that finds no match) and the history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, qualifiers = "w400dp-h900dp")
public class MusicIdJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The music ID screen as the widget or a deep link opens it, listening at once. */
    private Activity listen(boolean microphone) throws Exception {
        SearchJobTest.appStarted();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone flag switches between the listening path and the refusal path tested
        // below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, microphone);
        Activity screen = Robolectric.buildActivity(MusicIdActivity.class,
                MusicIdService.createActionCatcherIntent(app, true, false)).setup().get();
        // The screen's start of MusicIdService is only queued; running it here starts listening.
        StartedServices.run(MusicIdService.class);
        return screen;
    }

    @Test
    public void listeningFindsNoMatchAndSaysSoThenHistoryOpens() throws Exception {
        Activity screen = listen(true);
        // The no-result dialog's title and message, joined by a newline into the one string the
        // screen is awaited for.
        String noMatch = app.getString(R.string.fragment_musicid_noresult_dialog_title) + "\n"
                + app.getString(R.string.fragment_musicid_noresult_dialog_message);
        Screen.await(screen, noMatch);

        // Signing in first makes the history menu open the history screen. Without an account it
        // opens login instead, as a later test shows.
        StartedServices.signIn("tomas@example.test", "tomas-pass-1");
        shadowOf(screen).clickMenuItem(R.id.menu_history);
        assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Places the app's widget as the system does: one of the widget providers its manifest
     * declares, bound to an id, gets the update broadcast (handed to it alone: Robolectric would
     * hand a broadcast for one receiver to all receivers of its action).
     */
    private View placeWidget(Class<? extends BroadcastReceiver> provider, int id) throws Exception {
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
        boolean listed = false;
        // The provider counts as a widget only if some receiver for the update action has its
        // class name and non-zero appwidget-provider meta-data. getInt yields 0 when that entry is
        // absent.
        for (ResolveInfo found : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            listed |= found.activityInfo.name.equals(provider.getName())
                    && found.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) != 0;
        }
        assertTrue(provider.getSimpleName() + " is no widget", listed);
        // Binding the id to the provider lets the shadow manager keep the views the provider sets
        // for it.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, provider));
        // A new provider instance from its no-argument constructor gets the update carrying only
        // this id.
        provider.getDeclaredConstructor().newInstance().onReceive(app, update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Idles so any work the update posted finishes before the views are read.
        ShadowLooper.idleMainLooper();
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    @Test
    public void theFingerprintWidgetsStartMusicId() throws Exception {
        SearchJobTest.appStarted();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        View widget = placeWidget(AppWidgetFingerprint.class, 1);
        assertTrue(Screen.texts(widget).contains(app.getString(R.string.appwidget_musicid_start)));
        widget.findViewById(R.id.widget_musicid_icon).performClick();
        ShadowLooper.idleMainLooper();
        // The click queues exactly one MusicIdService start, which is run here. The widget then
        // changes to the retry text as recognition ends without a match.
        assertEquals(1, StartedServices.run(MusicIdService.class));
        Screen.until(() -> Screen.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1))
                .contains(app.getString(R.string.appwidget_musicid_retry)));

        // The icon widget on id 2 starts the music ID screen with the autostart extra set, so it
        // listens at once.
        placeWidget(AppWidgetFingerprintIcon.class, 2).findViewById(R.id.widget_fingerprint_button).performClick();
        assertTrue(Screen.started(MusicIdActivity.class).getBooleanExtra("com.landalor.android.lyrify.ui.fragment.autostart", false));
    }

    @Test
    public void withoutMicrophoneOrAccountTheScreenRefuses() throws Exception {
        // Without the microphone feature the screen shows its error, and with no account signed in
        // the history menu leads to the login screen.
        Activity screen = listen(false);
        Screen.await(screen, app.getString(R.string.error_no_microphone));
        shadowOf(screen).clickMenuItem(R.id.menu_history);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMatchWithoutATrackIdOpensTheSongsLyrics() throws Exception {
        SearchJobTest.appStarted();
        // The lyrics screen as MusicIDFragment opens it for a match that carries only its fingerprint.
        MXMFingerprint match = new MXMFingerprint();
        match.setTrackName("Kites Without Strings");
        match.setArtistName("Quillfeather Parade");
        Activity lyrics = Robolectric.buildActivity(LyricsPaneActivity.class, new Intent(app, LyricsPaneActivity.class)
                .putExtra("com.landalor.android.FROM_MUSICID", true)
                .putExtra("MXMFingerprintParamObject", match)).setup().get();
        Screen.await(lyrics, "Let them go, let them go");
    }
}
