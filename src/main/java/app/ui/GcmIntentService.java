/*
 * Handles three kinds of intents on the IntentService worker thread. The register action gets a
 * GCM registration ID and may sync it with the server through a GCMApiRequest kept in preferences:
 * status 1 is saved before the hub and server calls, then 2 or 3 after them. It then broadcasts
 * ACTION_REGISTER_GCM_DONE to this package. The unregister action drops both hub registrations.
 * Any other intent is read as an incoming GCM message: its extras are parsed into an ActionBundle,
 * turned into a target intent by handleMessage, and shown through showNotification, and the
 * wakeful intent is then released.
 */
package app.ui;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.landalor.android.api.request.GCMApiRequest;
import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.service.TrackService;

public class GcmIntentService extends IntentService {
    /**
     * Action strings are built by prefixing the package prefix, so they differ per build of the
     * app; the static block below fills the remaining final fields the same way.
     */
    public static final String ACTION_REGISTER_GCM = (MxmApplication.getPackagePrefix() + ".GcmIntentService.ACTION_REGISTER_GCM");
    public static final String ACTION_REGISTER_GCM_DONE;
    public static final String ACTION_REGISTER_GCM_START;
    public static final String ACTION_UNREGISTER_GCM = (MxmApplication.getPackagePrefix() + ".GcmIntentService.ACTION_UNREGISTER_GCM");
    public static final String EXTRA_FORCE_SERVER_UPDATE;
    private static final String TAG = "GcmIntentService";

    /**
     * The name passed to IntentService only names the worker thread; it plays no part in
     * registration.
     */
    public GcmIntentService() {
        super("GCM_SENDER_ID");
    }

    static {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(MxmApplication.getPackagePrefix());
        stringBuilder.append(".GcmIntentService.ACTION_REGISTER_GCM_START");
        ACTION_REGISTER_GCM_START = stringBuilder.toString();
        stringBuilder = new StringBuilder();
        stringBuilder.append(MxmApplication.getPackagePrefix());
        stringBuilder.append(".GcmIntentService.ACTION_REGISTER_GCM_DONE");
        ACTION_REGISTER_GCM_DONE = stringBuilder.toString();
        stringBuilder = new StringBuilder();
        stringBuilder.append(MxmApplication.getPackagePrefix());
        stringBuilder.append(".GcmIntentService.EXTRA_FORCE_SERVER_UPDATE");
        EXTRA_FORCE_SERVER_UPDATE = stringBuilder.toString();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Any Throwable from getInstance, for example when Play services is unavailable, is
        // printed and the intent is dropped by the null check below.
        GoogleCloudMessaging gcm = null;
        try {
            gcm = GoogleCloudMessaging.getInstance(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (gcm == null) {
            return;
        }
        if (intent.getAction() != null && intent.getAction().equals(ACTION_REGISTER_GCM)) {
            try {
                boolean forceServerUpdate = intent.getBooleanExtra(EXTRA_FORCE_SERVER_UPDATE, false);
                // register blocks on the network and throws on failure; the catch below then logs
                // it, and neither the server sync nor the done broadcast happens.
                String registrationId = gcm.register(new String[]{"GCM_SENDER_ID"});
                AppLogger.debug(TAG, "Registration ID received");
                GCMApiRequest request = new GCMApiRequest(this);
                // Server sync runs when forced, when the stored request is idle or finished, or
                // when needsUpdate reports a change; otherwise the code goes straight to analytics
                // and the broadcast.
                if (forceServerUpdate || request.isIdle() || request.isFinished() || request.needsUpdate(this)) {
                    // Sends the platform code "2", the stored user token, the app version code,
                    // the new registration ID and four integer settings read from the preference
                    // store.
                    request.setValues("2", (String) ConfigManager.getValue("user_token"), GcmHelper.getAppVersionCode(this), registrationId,
                            ((Integer) MxmApplication.getPreferenceStore().getSetting(33)).intValue(),
                            ((Integer) MxmApplication.getPreferenceStore().getSetting(27)).intValue(),
                            ((Integer) MxmApplication.getPreferenceStore().getSetting(28)).intValue(),
                            ((Integer) MxmApplication.getPreferenceStore().getSetting(29)).intValue());
                    // Saving status 1 before the hub and server calls means a stored request shows
                    // this in-progress value until the second save at the end overwrites it.
                    request.setStatus(1);
                    request.saveToPreferences(this);
                    // With push enabled, both hub registrations are made and their IDs stored.
                    // With it disabled, both are removed and the IDs blanked, so the server still
                    // gets the token but with empty hub IDs.
                    if (GcmHelper.isPushEnabled()) {
                        request.setMulticastRegistrationId(AzureHelper.registerMulticastHub(registrationId, this));
                        request.setUnicastRegistrationId(AzureHelper.registerUnicastHub(registrationId, this));
                    } else {
                        AzureHelper.unregisterUnicastHub(this);
                        AzureHelper.unregisterMulticastHub(this);
                        request.setMulticastRegistrationId("");
                        request.setUnicastRegistrationId("");
                    }
                    // Status 2 when the token reached the server, 3 otherwise
                    request.setStatus(StatusCode.isSuccess(GcmHelper.sendTokenData(getApplicationContext(), request, RequestPriority.FOREGROUND)) ? 2 : 3);
                    request.saveToPreferences(this);
                }
                // Reached whether or not the server sync ran, so analytics always sees the latest
                // registration ID after a successful register.
                AnalyticsHelper.setRegistrationId(registrationId);
                Intent doneIntent = new Intent(ACTION_REGISTER_GCM_DONE);
                // setPackage limits the broadcast to receivers inside this app.
                doneIntent.setPackage(getPackageName());
                sendBroadcast(doneIntent);
            } catch (Exception e) {
                AppLogger.errorWithThrowable(TAG, "IOException", e);
            }
        } else if (intent.getAction() != null && intent.getAction().equals(ACTION_UNREGISTER_GCM)) {
            // Unregistering only removes the two hub registrations; no server call or preference
            // change is made.
            AzureHelper.unregisterUnicastHub(this);
            AzureHelper.unregisterMulticastHub(this);
        } else {
            // Message path: the wakeful intent started by ServiceStarterReceiver must be completed
            // on every exit from this branch.
            Bundle extras = intent.getExtras();
            AppLogger.debug(TAG, String.valueOf(extras));
            // getMessageType classifies the intent. Only "gcm" messages can produce a
            // notification; send errors and deleted-message notices are just logged.
            String messageType = gcm.getMessageType(intent);
            if (!extras.isEmpty()) {
                if ("send_error".equals(messageType)) {
                    AppLogger.error(TAG, "Send error: " + extras.toString());
                } else if ("deleted_messages".equals(messageType)) {
                    AppLogger.error(TAG, "Deleted messages on server: " + extras.toString());
                } else if ("gcm".equals(messageType)) {
                    AppLogger.info(TAG, "Received: " + extras.toString());
                    if (!GcmHelper.isPushEnabled()) {
                        // This early return skips the completion call at the end of the branch, so
                        // the wake lock is released here instead.
                        ServiceStarterReceiver.completeWakefulIntent(intent);
                        return;
                    }
                    ActionBundle action = new ActionBundle();
                    action.readBundle(extras);
                    // A message needs a type and a non-blank title before a notification is built.
                    if (action != null && action.hasType() && !StringHelper.isBlank(action.getTitle())) {
                        handleMessage(getApplicationContext(), action);
                    }
                }
            }
            // Runs for empty extras and for every message type, releasing the receiver's wake
            // lock.
            ServiceStarterReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Picks the target intent from the first matching message type. A notification is shown only
     * when an intent results or the type is new music, which shows one without an intent. For
     * voice, music and keyword types, the text falls back to the message data when the source is
     * blank. Album and artist IDs and track IDs are parsed as longs from the bundle strings.
     */
    private void handleMessage(Context context, ActionBundle action) {
        Intent intent = null;
        int changeSource = 0;
        String source = action.getSource();
        Intent intent2;
        if (action.isNewLyricsType()) {
            intent2 = new Intent(getApplicationContext(), PushNotificationActivity.class);
            intent2.putExtra("ModelTrackMXMIdParam", Long.parseLong(action.getTrack()));
            intent2.putExtra("ModelTrackFROM_PUSHParam", true);
            // Requests the track model at background priority so it is fetched along with the
            // notification.
            TrackService.getModelTrack(getApplicationContext(), Long.parseLong(action.getTrack()), -1, null, true, true, "default", new MXMTurkey(RequestPriority.BACKGROUND));
            intent = intent2;
        } else if (action.isNewArtistType()) {
            // A cached artist, if found, supplies its own ID and object; otherwise the ID parsed
            // from the message is used with a null artist.
            MXMCoreArtist artist = ArtistCache.getInstance().getArtist(getApplicationContext(), Long.parseLong(action.getArtist()), -1, RequestPriority.BACKGROUND);
            intent2 = ArtistLyricsActivity.createIntent(getApplicationContext(), artist != null ? artist.getId() : Long.parseLong(action.getArtist()), artist);
            if (intent2 != null) {
                intent2.putExtra("ModelTrackFROM_PUSHParam", true);
            }
            intent = intent2;
        } else if (action.isNewAlbumType()) {
            intent = new Intent(getApplicationContext(), AlbumLyricsActivity.class);
            MXMAlbum album = MusicHelper.getAlbum(getApplicationContext(), Long.parseLong(action.getAlbum()), new MXMTurkey("playing", RequestPriority.BACKGROUND));
            // A missing album or one without an OK status leaves no intent, so no notification is
            // shown for it.
            if (album == null || !album.hasOkStatus()) {
                intent = null;
            } else {
                intent.putExtra("MXMAlbum.mxm_id", Long.parseLong(action.getAlbum()));
                intent.putExtra("MXMAlbum.object", album);
                intent.putExtra("ModelTrackFROM_PUSHParam", true);
            }
        } else if (action.isNewVoiceType()) {
            if (StringHelper.isBlank(action.getSource()) && !StringHelper.isBlank(action.getData())) {
                source = action.getData();
            }
            // The view flags pick the screen. Feedback builds its own support intent, and if no
            // flag matches, intent stays null and nothing is shown.
            Class<?> viewClass = null;
            if (action.isFavoritesView()) {
                viewClass = ProfileGamificationActivity.class;
            } else if (action.isFeedbackView()) {
                intent = SupportReportHelper.createSupportIntent(getApplicationContext());
            } else if (action.isMusicIdView()) {
                viewClass = MusicIdActivity.class;
            } else if (action.isNowPlayingView()) {
                viewClass = PlblActivity.class;
            }
            if (viewClass != null) {
                intent2 = new Intent(getApplicationContext(), viewClass);
                if (viewClass.equals(ProfileGamificationActivity.class)) {
                    // The favorites screen needs the extras its own factory sets, so they are
                    // copied onto the plain intent.
                    intent2.putExtras(ProfileGamificationActivity.createFavoritesIntent(getApplicationContext()).getExtras());
                }
                intent = intent2;
            }
        } else if (action.isNewMusicType()) {
            // changeSource has no intent but still forces the notification below, whose content
            // intent will then be an empty Intent.
            changeSource = 1;
            if (StringHelper.isBlank(action.getSource()) && !StringHelper.isBlank(action.getData())) {
                source = action.getData();
            }
        } else if (action.isNewKeywordType() && (!action.isCodeValid() || FloatingPermissionActivity.needsPermission(this))) {
            if (StringHelper.isBlank(action.getSource()) && !StringHelper.isBlank(action.getData())) {
                source = action.getData();
            }
            intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(action.getCode()));
        }
        if (intent != null) {
            // The original message bundle travels with the intent under "push" for the opened
            // screen.
            intent.putExtra("push", action.getBundle());
        }
        if (intent != null || changeSource != 0) {
            // Notification ID 0 is passed each time, so a new push replaces the one already shown.
            // No delete intent is set.
            showNotification(getApplicationContext(), 0, action.getNotifyType(), action.getTitle(), source, action.getData(), intent, action.isBitrateOne(), null);
        }
    }

    /**
     * Static, so other code can post a notification the same way. A null target intent is replaced
     * by an empty Intent so there is always a content intent to wrap.
     */
    public static void showNotification(Context context, int notificationId, String notifyType, String title, String text, String data, Intent intent, boolean rapidRetry, Intent deleteIntent) {
        Context context2 = context;
        int icon = R.drawable.notification_icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context2.getSystemService("notification");
        if (intent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity instead
            // of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        Intent contentIntent = intent != null ? intent : new Intent();
        NotificationHelper.LargeIconBuilder n = new NotificationHelper.LargeIconBuilder(context2);
        // With request code 0, all these notifications share one
        // PendingIntent, so the newest extras replace older ones.
        n.setContentIntent(PendingIntent.getActivity(context2, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT)).setSmallIcon(icon).setTicker(title).setWhen(when).setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setContentText(text).build();
        // The delete intent is a broadcast fired when the user dismisses the notification; it is
        // only set when one is given.
        if (deleteIntent != null) {
            n.setDeleteIntent(PendingIntent.getBroadcast(context2, 0, deleteIntent, 0));
        }
        // Negative IDs are clamped, so -5 becomes 0 and replaces any notification already posted
        // with ID 0.
        if (notificationId < 0) {
            notificationId = 0;
        }
        notificationManager.notify(notificationId, n.build());
    }
}
