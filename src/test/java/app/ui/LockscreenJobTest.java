/*
 * Drives the lyrics lockscreen on a Robolectric device. Each test grants or withholds what the
 * lockscreen needs and sends the app the broadcasts a device would. Services are delivered by
 * hand: a queued start through StartedServices only runs when a test builds the service with its
 * intent or calls StartedServices.run. The lockscreen is found among the windows the shadow window
 * manager holds, by its track view. Tests share the enabled setting and the static
 * LockscreenManager, which lockscreenOff resets after each test so the next one starts disabled.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;
import android.content.Context;
import android.provider.Settings;

import com.landalor.android.scrobbler.notifications.MXMNotificationListenerService;
import com.landalor.android.services.ScrobblerService;
import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.ui.lockscreen.LockscreenService;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;
import app.ui.testing.UnreadableWallpaper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;


/** B8: the lyrics lockscreen, enabled from its prompt, shown on screen-off with a song playing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class, shadows = UnreadableWallpaper.class)
public class LockscreenJobTest {

    /**
     * Action of the prompt's enable broadcast. Tests send it with setPackage so only this app's
     * receivers get it.
     */
    static final String ENABLE = "com.landalor.android.ui.lockscreen.LockscreenEnableNotificationReceiver.ACTION_ENABLE";

    /** What showing the lockscreen needs on the device: phone state, drawing over apps, notification access. */
    public static void grantLockscreenNeeds() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone permission is the need the other tests withhold, and withholding it is what
        // sends the enable prompt to the permission screen instead.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        // Notification access is read from this secure setting as a list of package/class
        // component names, so listing the app's own listener here counts it as enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + MXMNotificationListenerService.class.getName());
    }

    /**
     * Runs after every test. Without it, the enabled flag and the manager's static state would
     * carry into the next test in the same process.
     */
    @After
    public void lockscreenOff() {
        LockscreenManager.setLockscreenEnabled(RuntimeEnvironment.getApplication(), false);
        LockscreenManager.destroy();
    }

    @Test
    public void enabledFromThePromptItShowsThePlayingSongWhenTheScreenGoesOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantLockscreenNeeds();
        // With every need granted, the prompt's receiver enables the lockscreen directly. Idling
        // the main looper delivers the broadcast before the assertion.
        app.sendBroadcast(new Intent(ENABLE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LockscreenManager.isLockscreenEnabled(app));

        // A player app plays a song; the scrobbler hands it to the lockscreen service.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Quillfeather Parade")
                .putExtra("track", "Saltmarsh Morning").putExtra("duration", 212000L).putExtra("playing", true));
        shadowOf(Looper.getMainLooper()).idle();
        // The player broadcast only queues a start of ScrobblerService. The test builds the
        // service with that queued intent and runs its start command with start id 1.
        Robolectric.buildService(ScrobblerService.class, StartedServices.next(ScrobblerService.class)).create().startCommand(0, 1);
        // A one-element array lets the polling lambda keep the intent it took.
        Intent[] scrobbled = new Intent[1];
        // Each poll takes the next queued LockscreenService start. Any start whose action is not
        // the scrobbled-track one is consumed and passed over until that one arrives.
        Screen.until(() -> (scrobbled[0] = StartedServices.next(LockscreenService.class)) != null
                && scrobbled[0].getAction().endsWith("ACTION_SCROBBLED_TRACK"));
        // The created instance is kept because showsLineAt later hands position updates to this
        // same service, so they reach the lockscreen it shows.
        LockscreenService service = Robolectric.buildService(LockscreenService.class, scrobbled[0]).create().startCommand(0, 2).get();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the screen-off broadcast, on which the service adds its lockscreen
        // window.
        shadowOf(Looper.getMainLooper()).idle();
        View lockscreen = null;
        // Of all added windows, the one holding the track view is taken as the lockscreen. If
        // several hold it, the last one wins.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.lockscreen_track) != null) lockscreen = window;
        }
        // The track line reads title, a dash, then artist.
        assertEquals("Saltmarsh Morning - Quillfeather Parade",
                ((TextView) lockscreen.findViewById(R.id.lockscreen_track)).getText().toString());
        assertEquals(View.VISIBLE, lockscreen.findViewById(R.id.lockscreen_lyrics_root).getVisibility());
        // The song's synced lines, following the position its player reports.
        showsLineAt(service, lockscreen, 45000, "Grey light folding over every roof");
        // Positions 45 s and 100 s into the 212 s song must each bring up a different synced line,
        // which shows the view follows the reported position.
        showsLineAt(service, lockscreen, 100000, "Salt on the paper, salt on the proof");
    }

    /** The player's media session as the notification listener hands it on (playing, at that position); waits for its line. */
    private static void showsLineAt(LockscreenService service, View lockscreen, long positionMs, String line) throws Exception {
        // The JSON carries the scrobbled track's title and artist plus playing and last_position.
        // The call's start of the service is queued, which is why the loop below fetches it.
        LockscreenService.notifyMediaControllerAction(RuntimeEnvironment.getApplication(), new TrackInfo(new JSONObject()
                .put("track", "Saltmarsh Morning").put("artist", "Quillfeather Parade").put("app_package", "com.google.android.music")
                .put("playing", true).put("last_position", positionMs).toString()));
        Intent status;
        // Earlier starts may still be queued, so intents are taken until the media-controller one.
        do status = StartedServices.next(LockscreenService.class);
        while (!status.getAction().endsWith("ACTION_MEDIA_CONTROLLER_ACTION"));
        // Delivered with start id 3, after the 1 and 2 used so far.
        service.onStartCommand(status, 0, 3);
        TextView current = lockscreen.findViewById(R.id.lockscreen_lyrics_current);
        // Polls because the line changes asynchronously. It passes only when the current-line view
        // is on screen with exactly the expected text.
        Screen.until(() -> current.isShown() && line.equals(current.getText().toString()));
    }

    @Test
    public void permissionScreenFinishesOnceThePhonePermissionIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantLockscreenNeeds();
        // Every need is granted first, then only the phone permission is taken back, so the screen
        // has exactly that one step to ask for.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LockscreenPermissionActivity screen = Robolectric.buildActivity(LockscreenPermissionActivity.class).setup().get();
        // Next leads to the phone page, awaited by its subtitle. Its Allow button issues the
        // runtime request that the shadow activity records.
        Screen.click(screen, "Next");
        Screen.await(screen, app.getString(R.string.fragment_lockscreen_permission_phone_subtitle));
        Screen.click(screen, "Allow");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        // Robolectric does not answer permission requests, so the test grants the permission and
        // then calls the activity's result callback itself with the granted result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the lockscreen service start that the granted result queued; the service then
        // broadcasts that the lockscreen showed.
        StartedServices.run(LockscreenService.class);
        // The lockscreen said it showed; the system hands a receiver the context it was registered on, the screen.
        String showed = "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_NOTIFY_LOCKSCREEN_SHOWED";
        // The showed action must be the most recent broadcast the application sent.
        assertEquals(showed, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // Calls every receiver registered for that action directly, passing the permission screen
        // as context. The screen finishes only after this.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(showed)) receiver.broadcastReceiver.onReceive(screen, new Intent(showed));
        }
        Screen.until(screen::isFinishing);
        // RESULT_OK together with the enabled setting shows the permission flow finished the
        // enabling that the prompt could not do.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(LockscreenManager.isLockscreenEnabled(app));
    }

    @Test
    public void promptWithoutThePhonePermissionOpensThePermissionScreenInstead() {
        Application app = RuntimeEnvironment.getApplication();
        // No needs are granted in this test, so the same enable broadcast leaves the lockscreen
        // off and opens the permission screen as the next started activity.
        app.sendBroadcast(new Intent(ENABLE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LockscreenManager.isLockscreenEnabled(app));
        assertEquals(LockscreenPermissionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A message another app posts, as the notification listener hands it on, shows on the lockscreen. */
    @Test
    public void aNotificationTheListenerSeesShowsOnTheLockscreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grantLockscreenNeeds();
        // With showing while music is paused turned on, the lockscreen can appear with no song
        // playing.
        LockscreenSettings.setShowWhenMusicIsPaused(app, true);
        app.sendBroadcast(new Intent(ENABLE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Asks for the lockscreen directly instead of waiting for screen-off. The run below
        // performs the queued service start that adds its window.
        LockscreenService.showLockscreen(app, false);
        StartedServices.run(LockscreenService.class);
        Notification chat = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Ferry at nine").setContentText("See you on deck").build();
        // A fresh listener service is handed a notification from another package: id 7, null tag,
        // uid 10123, the current user and time.
        Robolectric.buildService(MXMNotificationListenerService.class).create().get().onNotificationPosted(new StatusBarNotification(
                "com.example.chat", "com.example.chat", 7, null, 10123, 0, 0, chat, Process.myUserHandle(), System.currentTimeMillis()));
        // The window is looked up once, before the wait, so it must already exist after the
        // service run. The array lets the polling lambda read it.
        View[] lockscreen = new View[1];
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.lockscreen_track) != null) lockscreen[0] = window;
        }
        // Waits until the chat message's title appears anywhere among the lockscreen's texts.
        Screen.until(() -> Screen.texts(lockscreen[0]).contains("Ferry at nine"));
    }
}
