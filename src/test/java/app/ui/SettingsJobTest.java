/*
 * Walks the settings screens as a user taps through them. It covers the hub's help, feedback and
 * help center, the home overflow menu, and toggles whose stored values are read back. It also
 * covers the floating-lyrics turn-off confirmation, linked services, Android TV pairing, the share
 * options' service connection and the permission screens' settings intents. open builds an
 * activity through setup, and tap clicks a view by id then idles the main looper so click handlers
 * and fragment transactions finish. Tests that need the floating and lockscreen option screens
 * call LockscreenJobTest.grantLockscreenNeeds first; without it those entries open permission
 * screens instead.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landalor.android.services.ScrobblerService;
import com.landalor.android.ui.fragment.settings.BlacklistSettingsFragment;
import com.landalor.android.ui.fragment.settings.FloatingLyricsOptionsFragment;
import com.landalor.android.ui.fragment.settings.HelpFragment;
import com.landalor.android.ui.fragment.settings.LockscreenSettingsFragment;
import com.landalor.android.ui.fragment.settings.NotificationSettingsFragment;
import com.landalor.android.ui.fragment.settings.SettingsFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

/** C20-C23: the settings hub, the settings screens, linked services and TV pairing, the permission screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class SettingsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void tap(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsHubOpensHelpFeedbackAndHelpCenter() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        // Single-pane at this screen size, so each entry replaces the hub fragment and back
        // returns to SettingsFragment.
        assertFalse(settings.isMultiPane());
        tap(settings, R.id.fragment_settings_about);
        assertTrue(settings.getFragment() instanceof HelpFragment);
        settings.onBackPressed();
        Screen.until(() -> settings.getFragment() instanceof SettingsFragment);

        tap(settings, R.id.fragment_settings_feedback);
        // Feedback must start a mailto SENDTO intent with a non-empty body.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

        tap(settings, R.id.fragment_settings_help_center);
        assertEquals("https://forum.example/category/14/android", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void homeMenuOpensTheSettingsHubAndTheCommunityHub() throws Exception {
        MainActivity home = open(MainActivity.class);
        // The action bar menu may not be built yet, so the overflow action is retried until
        // performIdentifierAction reports it handled.
        Screen.until(() -> home.getMXMActionBar().getMenu().performIdentifierAction(R.id.menu_overflow, 0));
        // The overflow opens as a popup whose entries are matched by label.
        Screen.click(Screen.popup(), "All settings");
        SettingsActivity settings = Screen.opened(SettingsActivity.class);
        tap(settings, R.id.fragment_settings_notification_manage_layout);
        assertTrue(settings.getFragment() instanceof NotificationSettingsFragment);
        home.getMXMActionBar().getMenu().performIdentifierAction(R.id.menu_overflow, 0);
        Screen.click(Screen.popup(), "Community");
        CommunityActivity community = Screen.opened(CommunityActivity.class);
        assertTrue(community.getFragment() instanceof com.landalor.android.ui.fragment.crowd.contribute.CommunityFragment);
        Screen.await(community, "Community");
    }

    @Test
    public void settingsChangesAreKeptAndReadBack() throws Exception {
        LockscreenJobTest.grantLockscreenNeeds();
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, R.id.fragment_settings_floating_settings_layout);
        assertTrue(settings.getFragment() instanceof FloatingLyricsOptionsFragment);
        // Each toggle is read before and after the tap, so the check holds whatever the default
        // value is.
        boolean keepScreen = FloatingHelper.UserPrefs.isKeepScreen(app);
        tap(settings, R.id.fragment_settings_floating_lyrics_options_stay_awake_root);
        assertEquals(!keepScreen, FloatingHelper.UserPrefs.isKeepScreen(app));

        settings.onBackPressed();
        tap(settings, R.id.fragment_settings_lockscreen_layout);
        assertTrue(settings.getFragment() instanceof LockscreenSettingsFragment);
        boolean persistent = LockscreenSettings.isShowPersistentNotifications(app);
        tap(settings, R.id.fragment_settings_lockscreen_show_persistent_notification_root);
        assertEquals(!persistent, LockscreenSettings.isShowPersistentNotifications(app));

        settings.onBackPressed();
        tap(settings, R.id.fragment_settings_notification_manage_layout);
        assertTrue(settings.getFragment() instanceof NotificationSettingsFragment);
        // Unchecking local playing stores false in preference slot 0 and stops ScrobblerService.
        tap(settings, R.id.fragment_notification_settings_local_playing_checkbox);
        assertEquals(false, MxmApplication.getPreferenceStore().getSetting(0));
        assertEquals(ScrobblerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // My Music options, as its menu opens them; a folder the library blacklisted is listed and can be let back in.
        BlacklistManager blacklist = BlacklistManager.getInstance(app);
        // The count before adding is kept because the new folder is expected at index listed,
        // after the existing entries.
        int listed = blacklist.getItems().size();
        blacklist.addFolder("/sdcard/Music/Podcasts");
        MyMusicSettingsActivity myMusic = open(MyMusicSettingsActivity.class);
        boolean synced = (Boolean) MxmApplication.getPreferenceStore().getSetting(30);
        tap(myMusic, R.id.fragment_settings_disable_synched_lyrics_layout);
        // load() rereads the stored preferences, so the value checked is the one the tap
        // persisted.
        MxmApplication.getPreferenceStore().load();
        assertEquals(!synced, MxmApplication.getPreferenceStore().getSetting(30));
        // After the tap, the headset checkbox must mirror preference slot 10.
        tap(myMusic, R.id.fragment_settings_headset_layout);
        assertEquals(MxmApplication.getPreferenceStore().getSetting(10),
                ((CompoundButton) myMusic.findViewById(R.id.fragment_settings_pause_headset_disconnect_checkbox)).isChecked());
        myMusic.onBackPressed();
        tap(myMusic, R.id.fragment_settings_blacklist_layout);
        assertTrue(myMusic.getFragment() instanceof BlacklistSettingsFragment);
        ListView list = (ListView) myMusic.findViewById(android.R.id.list);
        assertEquals(listed + 1, list.getAdapter().getCount());
        // Tapping the blacklisted row opens BlacklistConfirmActivity; confirming removes the
        // folder and brings the count back to listed.
        list.performItemClick(list.getAdapter().getView(listed, null, list), listed, listed);
        Activity confirm = Screen.opened(BlacklistConfirmActivity.class);
        tap(confirm, R.id.confirm);
        assertEquals(listed, blacklist.getItems().size());
    }

    @Test
    public void turningFloatingLyricsOffIsConfirmedWithTurnOff() throws Exception {
        LockscreenJobTest.grantLockscreenNeeds();
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, R.id.fragment_settings_floating_settings_layout);
        // Floating lyrics start on here. The toggle asks for confirmation, and choosing Turn off
        // stores false.
        assertEquals(true, MxmApplication.getPreferenceStore().getSetting(37));
        tap(settings, R.id.fragment_notification_settings_floating_root);
        Screen.click("Turn off");
        assertEquals(false, MxmApplication.getPreferenceStore().getSetting(37));
    }

    @Test
    public void linkedServicesThatCannotBeReachedSaySoAndTvPairsWithItsCode() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        // No Spotify link exists in the test, so the status shows the logged-out text.
        assertEquals(app.getString(R.string.settings_spotify_logged_out),
                ((TextView) settings.findViewById(R.id.fragment_settings_spotify_status)).getText().toString());
        tap(settings, R.id.fragment_settings_share_options_layout);
        tap(settings, R.id.fragment_share_options_tw_layout);
        // The Twitter link opens an OAuth web page on the server's /connect/tw path.
        Activity twitter = Screen.opened(TwitterOAuthActivity.class);
        android.webkit.WebView web = (android.webkit.WebView) twitter.findViewById(R.id.webview);
        assertTrue(((ShadowWebView) shadowOf(web)).getLastLoadedUrl().contains("/connect/tw"));

        tap(settings, R.id.fragment_share_options_lastfm_layout);
        AlertDialog lastfm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) lastfm.findViewById(R.id.username)).setText("wren");
        ((EditText) lastfm.findViewById(R.id.password)).setText("wren-pass-1");
        // The local server rejects these Last.fm credentials, so a wrong-credentials toast is
        // expected.
        lastfm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.fragment_wrong_credentials), ShadowToast.getTextOfLatestToast());

        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // Only K7P2Q is offered. The first code fails and the second pairs even typed with spaces.
        LocalServerApp.server.getStore().offerPairingCode("K7P2Q");
        for (String code : new String[]{"A 1 B 2 C", "K 7 P 2 Q"}) {
            // Back returns to the hub before each round, since the device screen is still open
            // from the previous one.
            settings.onBackPressed();
            tap(settings, R.id.fragment_settings_device_layout);
            tap(settings, R.id.fragment_settings_pair_androidtv_layout);
            Dialog pair = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("AndroidTVPairDialog")).getDialog();
            ((EditText) pair.findViewById(R.id.dialog_redeem_submit_edit)).setText(code);
            pair.findViewById(R.id.dialog_redeem_button_submit).performClick();
            // The loader hiding marks the end of the redeem request; the success view shows only
            // for the code starting with K.
            Screen.until(() -> !pair.findViewById(R.id.dialog_redeem_loader).isShown());
            assertEquals(code.startsWith("K"), pair.findViewById(R.id.dialog_redeem_success).isShown());
            pair.dismiss();
        }
    }

    @Test
    public void leavingTheShareOptionsReleasesItsPlayerConnection() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, R.id.fragment_settings_share_options_layout);
        settings.onBackPressed();
        Screen.until(() -> settings.getFragment() instanceof SettingsFragment);
        // mServiceConnections is checked through its string form: after leaving share options, no
        // connection from that fragment may remain.
        assertFalse(String.valueOf(settings.mServiceConnections).contains("ShareOptionsFragment"));
    }

    @Test
    public void permissionScreensSendTheSettingsIntents() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, R.id.fragment_settings_floating_settings_layout);
        Activity floating = Screen.opened(FloatingPermissionActivity.class);
        tap(floating, R.id.fragment_floating_permission_drawer_layout);
        tap(floating, R.id.fragment_floating_permission_notification_layout);
        // Runs the service the permission screen started; the activities started so far are then
        // collected.
        StartedServices.run(FloatingPermissionService.class);
        List<String> opened = new ArrayList<>();
        Intent next;
        // Each started activity is recorded by component class, or by action and data when
        // implicit, so both kinds can be matched.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            opened.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getDataString());
        }
        // The overlay permission screen must be opened for this package, and notification access
        // through the system settings activity.
        assertTrue(opened.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:" + app.getPackageName()));
        assertTrue(opened.contains("com.android.settings.Settings$NotificationAccessSettingsActivity"));

        tap(settings, R.id.fragment_settings_lockscreen_layout);
        Activity lockscreen = Screen.opened(LockscreenPermissionActivity.class);
        // Without the lockscreen needs granted, the lockscreen entry opens its permission screen
        // with the call to action visible.
        TextView cta = (TextView) lockscreen.findViewById(R.id.fragment_lockscreen_permission_cta);
        assertTrue(cta.isShown());
    }
}
