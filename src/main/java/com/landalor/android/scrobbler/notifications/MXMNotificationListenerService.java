/*
 * Watches status-bar notifications and media playback for the app's lockscreen and scrobbler, and
 * takes commands from the rest of the app by broadcast. onCreate picks a media handler by API
 * level and starts it with ControllerCallback, which sends each track update through
 * normalizeSongInfo and isOwnLyrifySong to ScrobblerService and restarts the idle timer. The idle
 * timer is shared state: if no track restarts it for its full period, onFinish stops the handler.
 * Posted and removed notifications, plus on-request snapshots, leave as package-scoped broadcasts
 * carrying parcelled NotificationMessage objects. The static send helpers post the command
 * broadcasts, and CommandReceiver turns them into handler or cancelNotification calls.
 */
package com.landalor.android.scrobbler.notifications;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RemoteController;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.SparseArray;

import com.landalor.android.services.ScrobblerService;
import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.ui.lockscreen.LockscreenService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.R;
import app.ui.LockscreenNotificationListener;
import app.ui.LockscreenSettings;
import app.ui.AppLogger;
import app.ui.MediaSessionListener;
import app.ui.NotificationListenerBase;
import app.ui.NotificationListenerHelper;
import app.ui.RemoteControlListener;
import app.ui.RemoteViewsTextReader;
import app.ui.ScrobbleLogger;
import app.ui.ShareUtils;
import app.ui.TrackInfo;
import app.ui.ViewUtils;

/**
 * Notification Listener
 */
public class MXMNotificationListenerService extends NotificationListenerService implements RemoteController.OnClientUpdateListener  {
    private static final String TAG = "MXMNotificationListener";
    /**
     * Broadcast actions, each sent with setPackage so they stay inside this app. CommandReceiver
     * is registered in onCreate for the first six of these constants, listed in this block's
     * order. ACTION_SEND_MXM_NOTIFICATION_LISTENER_STATUS, ACTION_ON_NOTIFICATION_POSTED and
     * ACTION_ON_NOTIFICATION_REMOVED are only sent from here, for other components to receive.
     */
    private static final String ACTION_CANCEL_NOTIFICATION = "MXMNotificationListener.ACTION_CANCEL_NOTIFICATION";
    private static final String ACTION_CANCEL_ALL = "MXMNotificationListener.ACTION_CANCEL_ALL";
    private static final String ACTION_REQUEST_MXM_NOTIFICATION_LISTENER_STATUS = "MXMNotificationListener.ACTION_REQUEST_MXM_NOTIFICATION_LISTENER_STATUS";
    private static final String ACTION_SEND_MXM_NOTIFICATION_LISTENER_STATUS = "MXMNotificationListener.ACTION_SEND_MXM_NOTIFICATION_LISTENER_STATUS";
    private static final String ACTION_MEDIA_CONTROLLER_PLAYPAUSE = "MXMNotificationListener.ACTION_MEDIA_CONTROLLER_PLAYPAUSE";
    private static final String ACTION_MEDIA_CONTROLLER_PREV = "MXMNotificationListener.ACTION_MEDIA_CONTROLLER_PREV";
    private static final String ACTION_MEDIA_CONTROLLER_NEXT = "MXMNotificationListener.ACTION_MEDIA_CONTROLLER_NEXT";
    private static final String ACTION_ON_NOTIFICATION_POSTED = "MXMNotificationListener.ACTION_ON_NOTIFICATION_POSTED";
    private static final String ACTION_ON_NOTIFICATION_REMOVED = "MXMNotificationListener.ACTION_ON_NOTIFICATION_REMOVED";
    /**
     * Extra keys. The media-controller package names the app whose player a command targets.
     * EXTRA_NOTIFICATION holds one NotificationMessage, and EXTRA_NOTIFICATIONS holds a Parcelable
     * array of them.
     */
    private static final String EXTRA_MEDIA_CONTROLLER_PACKAGE = "MXMNotificationListener.EXTRA_MEDIA_CONTROLLER_PACKAGE";
    private static final String EXTRA_NOTIFICATION = "MXMNotificationListener.EXTRA_NOTIFICATION";
    private static final String EXTRA_NOTIFICATIONS = "MXMNotificationListener.EXTRA_NOTIFICATIONS";
    /**
     * This key uses the lockscreen service's namespace, so receivers there can read it by the same
     * string. Its value is a TrackInfo serialized to a JSON string, not a parcel.
     */
    private static final String EXTRA_MEDIA_CONTROLLER_STATUS = "com.landalor.android.ui.lockscreen.LockscreenService.EXTRA_MEDIA_CONTROLLER_STATUS";

    /**
     * Package names of music players and audio-device control apps, kept as plain strings for
     * comparison with a package name. The array is public and not final, so any code can replace
     * it or change its entries.
     */
    public static String[] MEDIA_APP_PACKAGES = {
            "com.spotify.music",
            "com.spotify.mobile.android.ui",
            "com.rdio.android.ui",
            "com.google.android.music",
            "com.maxmpz.audioplayer",
            "com.maxmpz.audioplayer.unlock",
            "deezer.android.app",
            "com.soundcloud.android",
            "com.doubleTwist.androidPlayer",
            "tunein.player",
            "radiotime.player",
            "com.beatsmusic.android.client",
            "com.pandora.android",
            "com.ad60.songza", // Songza
            "com.fjnd.itube",
            "com.clearchannel.iheartradio.controller",
            "com.e8tracks",  // 8tracks
            "com.microsoft.xboxmusic",
            "com.tbig.playerprotrial",
            "com.tbig.playerpro",
            "com.lyricfind.lite",// LyricFind
            "com.lyricfind",// LyricFind
            "com.tunewiki.lyricplayer.android", // TuneWiki
            "com.tunewiki.lyricplayer.android.pro", // TuneWiki Pro
            "com.amazon.mp3",

            "com.onkyo.onkyoRemote",
            "com.sonos.acr", //sonos
            "com.pure.purelounge",
            "com.bose.soundtouch",
            "com.yamaha.av.avcontroller",
            "com.pure.purelounge",
            //xbox
            "com.microsoft.smartglass",
            "com.microsoft.xboxone.smartglass",
            "com.htc.music",
            //sony
            "com.sony.nar.app",
            //last.fm
            "fm.last.android",
            //Harman
            "com.harman.jblmusicflow",
            "com.harman.hkremote",
            "com.jbl.easyconnect",
            "com.jbl",
            // bang olufsen
            "com.bang_olufsen.BeoSetup",
            "com.bang_olufsen.BeoMusic",
            "com.bang_olufsen.BeoRemote",
            // DENON/Marantz
            "com.dmholdings.denonaudio",
            "com.dmholdings.denonremoteapp",
            "com.dmholdings.marantzremoteapp",
            "com.dmholdings.denonclub",
            "com.dmholdings.Cocoon",
            "com.dmholdings.denontravel",
            "com.mapmydenon.android2",
            "com.dmholdings.Consolette",
            "com.dnm.heos.phone",
            // Lenbrook
            "com.lenbrook.sovi.m50",
            // JVCKENWOOD
            "com.jvckenwood.kmc",
            "com.jvckenwood.HID_ThinClient.KWD",
            "com.jvckenwood.HID_ThinClient.JVC",
            "com.jvckenwood.audio.jacbr1",
            "com.jvckenwood.audio.jacw1",
            "com.jvckenwood.audio.jacwr2",
            "com.jk.openlink",
            "com.jvckenwood.jmc",
            "com.jvckenwood.iheartlink.kenwood",
            "com.jvckenwood.audio.kacw1",
            "com.jvckenwood.audio.kacwr2",
            "com.jvckenwood.iheartlink.jvc",
            //Audio Partnership
            "com.audiopartnership.streammagic",
            // Philips
            "com.philips.fidelio",
            "com.philips.cl.headset",
            "com.philips.simplyshare",
            "com.philips.dockstudio",
            "com.philips.cl.dabradio",
            "com.philips.btaudioconn",
            "com.philips.airstudioplus",
            //samsung
            "com.samsung.mediahub",
            "com.samsung.mediahub.ics",
            "com.samsung.mdl.radio",
            "com.sdgtl.mediahub.p1.bb",
            // other music apps
            "com.namelessdev.mpdroid",
            "com.soreha.droidmpdclient",
            "com.doubleTwist.androidPlayer",
            "com.doubleTwist.androidPlayerProKey",
            "airplay.android",
            "com.songkick",
            "fm.gigbeat.android",
            "uk.hebe3",
            "com.slacker.radio",
            "com.rhapsody",
            "com.real.RealPlayerCloud",
            "com.real.RealPlayer.na",
            "com.mxtech.videoplayer.ad",
            "com.mxtech.videoplayer.pro",
            "uk.co.sevendigital.android",
            // stock music clients
            "com.android.music",
            "com.lge.music",
            "com.sec.android.app.music",
            "com.sonyericsson.music",
            "com.tencent.qqmusic",
            "com.aupeo.AupeoNextGen",
            "fm.soundtracker",
            "me.soundwave.soundwave",
            "com.schematiclabs.soundtracking",
            "com.samsung.mdl.radio",
            //Sirius XM
            "com.sirius",
            // Anghami
            "com.anghami",
            //TIDAL
            "com.aspiro.tidal",
            //Gaana
            "com.gaana",
            // Mix Radio
            "com.mixradio.droid",
            // AWA
            "fm.awa.liverpool",
            //KuGou
            "com.kugou.android",
            //Saavn
            "com.saavn.android",
            //Kuwo
            "cn.kuwo.player",
            //Boost
            "com.livewiremobile.musicstore.boost",
            //Apple Music
            "com.apple.android.music",
            "another.music.player",
            "com.simplecity.amp_pro",
            // YouTube Music
            "com.google.android.apps.youtube.music",
            // LINE Music
            "jp.linecorp.linemusic.android",
            // YouTube
            "com.google.android.youtube"
    };
    /**
     * Chosen in onCreate: a media-session listener from API 21, or a remote-control listener on
     * API 19 and 20. It stays null below API 19, and also when onCreate returns early because the
     * listener is not enabled. The command cases in CommandReceiver check it for null before use.
     */
    private NotificationListenerBase mediaHandler;
    /**
     * Registered in onCreate only after the handler and timer are set up. onDestroy unregisters it
     * only if it is non-null, so an early return in onCreate leaves nothing to undo.
     */
    private CommandReceiver commandReceiver;
    private ControllerCallback controllerCallback;
    /**
     * Countdown that stops mediaHandler when it runs out. sendTrackToScrobbler restarts it for
     * each forwarded track, and onDestroy cancels it.
     */
    private CountDownTimer idleTimer;

    /**
     * Sends a play/pause broadcast
     *
     * @param packageName media controller package name
     */
    public static void sendPlayPauseBroadcast(Context context, String packageName) {
        // A null context or an empty package name drops the request without sending anything. The
        // receiver needs the package to pick which player to toggle.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Intent intent = new Intent(ACTION_MEDIA_CONTROLLER_PLAYPAUSE);
        intent.putExtra(EXTRA_MEDIA_CONTROLLER_PACKAGE, packageName);
        // Limiting delivery to this app's own package means only receivers inside the app, such as
        // CommandReceiver, get the command.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sends a prev broadcast
     *
     * @param packageName media controller package name
     */
    public static void sendPrevBroadcast(Context context, String packageName) {
        // Same guard and package scoping as the play/pause helper. CommandReceiver maps this
        // action to skipPrevious on the handler.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Intent intent = new Intent(ACTION_MEDIA_CONTROLLER_PREV);
        intent.putExtra(EXTRA_MEDIA_CONTROLLER_PACKAGE, packageName);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sends a next broadcast
     *
     * @param packageName media controller package name
     */
    public static void sendNextBroadcast(Context context, String packageName) {
        // Same guard and scoping again. The receiver maps this action to skipNext.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }

        Intent intent = new Intent(ACTION_MEDIA_CONTROLLER_NEXT);
        intent.putExtra(EXTRA_MEDIA_CONTROLLER_PACKAGE, packageName);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sends a request Broadcast to MXM Notification listener service
     */
    public static void sendStatusRequest(Context context) {
        // CommandReceiver answers this request by calling sendListenerStatus. That sends no reply
        // at all while the lockscreen is disabled, so callers must not wait for one.
        if (context == null) {
            return;
        }

        Intent intent = new Intent(ACTION_REQUEST_MXM_NOTIFICATION_LISTENER_STATUS);
        intent.setPackage(context.getPackageName());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Asks the listener to cancel a notification
     *
     * @param notification the notification to cancel
     */
    public static void sendCancelNotification(Context context, NotificationMessage notification) {
        // Either argument null means nothing is sent.
        if (notification == null || context == null) {
            return;
        }

        Intent intent = new Intent(ACTION_CANCEL_NOTIFICATION);
        // The message travels as a Parcelable. The receiver sets the class loader before reading
        // it, then cancels by key on API 21 and up, or by package, tag and id below that.
        intent.putExtra(EXTRA_NOTIFICATION, notification);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * put a notification into a intent
     *
     * @param intent intent
     * @param sbn    notification
     */
    private static void putNotificationExtra(Intent intent, StatusBarNotification sbn) {
        // Wraps the notification in a NotificationMessage snapshot. Title, text and flags are
        // copied at this moment, so later changes to the notification are not reflected. Nothing
        // is added when either argument is null.
        if (intent == null || sbn == null) {
            return;
        }

        intent.putExtra(EXTRA_NOTIFICATION, new NotificationMessage(sbn));
    }

    /**
     * Puts all notifications in a given intent
     */
    private static void putNotifications(Context context, Intent intent, StatusBarNotification[] sbns) {
        // With a null array the method returns before adding EXTRA_NOTIFICATIONS, so receivers
        // would find no extra at all. sendListenerStatus passes an empty array instead, so the
        // extra is always present there, even if empty.
        if (intent == null || sbns == null) {
            return;
        }

        AppLogger.info("MXMNotificationListener", "putNotifications ##########################");
        ArrayList<NotificationMessage> notifications = new ArrayList<>();

        // The title falls back in three steps: the extras title, then the first texts found in the
        // content RemoteViews, then the app label. For example, a notification with no extras
        // title whose view shows "A" and "B" becomes title "A", text "B".
        for (StatusBarNotification sbn : sbns) {
            NotificationMessage message = new NotificationMessage(sbn);

            // Bundle.getString returns null when the value is not a String. So a title stored as a
            // styled CharSequence also takes the RemoteViews path, even though message.title
            // already holds it, and may be replaced by the first view text.
            String content = sbn.getNotification().extras.getString(Notification.EXTRA_TITLE);

            // Only if sbn has notification with missing(null) or empty title
            if (TextUtils.isEmpty(content)) {
                // Let's reprocess the given content with remote view text reader
                SparseArray<String> strings = RemoteViewsTextReader.extractTexts(sbn.getNotification().contentView);

                if (strings != null && strings.size() > 0) {
                    // We have some texts
                    message.title = strings.valueAt(0);
                    // With a single extracted string, only the title changes and the text read
                    // from extras is kept.
                    message.text = strings.size() > 1 ? strings.valueAt(1) : message.text;
                }
            }

            // Covers notifications that have neither extras nor readable views. Title and text
            // both become the app label, so the lockscreen still has something to show.
            if (TextUtils.isEmpty(message.title)) {
                // No texts, use app name
                message.title = ShareUtils.getPackageLabel(context, message.packageName);
                message.text = message.title;
            }

            // Entries still without a title, for example when the label lookup also yields
            // nothing, are left out. The sent array can therefore be shorter than the active
            // notification list.
            if (!TextUtils.isEmpty(message.title)) {
                notifications.add(message);

                AppLogger.info("MXMNotificationListener", "putNotifications---------------------------------------");
                AppLogger.info("MXMNotificationListener", "putNotifications: " + message.getTitle(context));
                AppLogger.info("MXMNotificationListener", "putNotifications: " + sbn);
                AppLogger.info("MXMNotificationListener", "putNotifications: " + message);
            }
        }

        // Stored as a Parcelable array, not a typed list. Receivers read it with
        // getParcelableArrayExtra and cast each element to NotificationMessage.
        intent.putExtra(EXTRA_NOTIFICATIONS, notifications.toArray(new Parcelable[notifications.size()]));
    }

    @Override
    public void onCreate() {
        // All setup sits in one try block. An exception skips every later step, such as receiver
        // registration or lockscreen start, and leaves those fields null, which onDestroy's null
        // checks tolerate.
        try {
            AppLogger.debug(TAG, "onCreate() called with: ");

            // Without listener access, none of the handler, timer or receiver is created, and the
            // service stays passive.
            if (!NotificationListenerHelper.isNotificationListenerEnabledSafely(this)) {
                return;
            }

            // The lockscreen listener singleton exists only from API 21. sendListenerStatus and
            // the NotificationMessage constructor both call getInstance on it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                LockscreenNotificationListener.createInstance();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppLogger.debug(TAG, "21");
                mediaHandler = new MediaSessionListener();

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AppLogger.debug(TAG, "19");
                mediaHandler = new RemoteControlListener();

            } else {
                AppLogger.debug(TAG, "nothing");
            }

            // The callback is how the handler reports tracks back to this service. The service is
            // passed twice: once as a Context and once as the
            // RemoteController.OnClientUpdateListener whose onClient methods below forward events
            // to the handler.
            controllerCallback = new ControllerCallback();
            mediaHandler.start(this, this, controllerCallback);

            // 15 minutes
            idleTimer = new CountDownTimer(1000 * 60 * 15, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // nothing to do
                }

                @Override
                public void onFinish() {
                    // no track update restarted the timer for the whole period: stop the media handler
                    AppLogger.debug(TAG, "CountDownTimer onFinish");

                    // Stops the handler once the full period passes with no forwarded track. start
                    // is only called from onCreate in this class.
                    if (mediaHandler != null) {
                        mediaHandler.stop();
                    }
                }
            };

            // Every action added here must have a matching case in CommandReceiver.onReceive, or
            // the broadcast is received and ignored.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_CANCEL_NOTIFICATION);
            intentFilter.addAction(ACTION_CANCEL_ALL);
            intentFilter.addAction(ACTION_REQUEST_MXM_NOTIFICATION_LISTENER_STATUS);
            intentFilter.addAction(ACTION_MEDIA_CONTROLLER_PLAYPAUSE);
            intentFilter.addAction(ACTION_MEDIA_CONTROLLER_PREV);
            intentFilter.addAction(ACTION_MEDIA_CONTROLLER_NEXT);
            commandReceiver = new CommandReceiver(this);

            // From API 33, runtime receivers must declare whether they are exported, and
            // RECEIVER_NOT_EXPORTED admits only this app's broadcasts. Below that, senders must
            // hold the named permission, and the null handler makes onReceive run on the main
            // thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(commandReceiver, intentFilter, "com.landalor.android.lyrify.permission.INTERNAL_BROADCAST", null);
            }

            // Started last, so the lockscreen's status request can be answered by the receiver
            // registered just above.
            LockscreenService.startLockscreen(this);

        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }
    }

    @Override
    public void onListenerConnected() {
        // The system calls this once the listener is bound. Pushing a status snapshot right away
        // gives the lockscreen the current notifications without it having to ask first.
        super.onListenerConnected();

        AppLogger.info(TAG, "onListenerConnected");

        sendListenerStatus();
    }

    @Override
    public void onDestroy() {
        // Each teardown step has its own try block, so a failed unregister does not prevent the
        // timer and handler from being stopped, or the restart broadcast from going out.
        super.onDestroy();

        AppLogger.debug(TAG, "notification listener onDestroy");

        try {
            if (commandReceiver != null) {
                unregisterReceiver(commandReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }

        try {
            if (idleTimer != null) {
                // The timer is cancelled before the handler is stopped, so a pending onFinish
                // cannot call stop on a handler that is being torn down.
                idleTimer.cancel();
            }

            if (mediaHandler != null) {
                mediaHandler.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }

        try {
            // ask LockscreenService to restart
            Intent intent = new Intent("com.landalor.android.lyrify.action.START_NOTIFICATION_LISTENER");
            // Package-scoped broadcast. The restart itself is left to whichever component of this
            // app receives this action.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }

    }


    @Override
    @SuppressLint("NewApi")
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            if (sbn == null) {
                AppLogger.debug(TAG, "posted invalid notification");
                return;
            }

            AppLogger.debug(TAG, "posted notification: " + sbn.getPackageName());
            // Forwarding happens before snoozing, so in-app receivers still get alert-window
            // notifications even when they are snoozed right after.
            sendNotificationPosted(sbn);
            snoozeAlertWindowNotification(sbn);

        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            if (sbn == null) {
                AppLogger.debug(TAG, "removed invalid notification");
                return;
            }

            AppLogger.debug(TAG, "removed notification: " + sbn.getPackageName());
            // Same package-scoped forwarding as for posted notifications, under the removed
            // action.
            sendNotificationRemoved(sbn);

        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
        }
    }

    /**
     * Normalize iSong info and send a metachanged command to ScrobblerService. It updates current playing track.
     */
    private void sendTrackToScrobbler(TrackInfo song) {
        // Called from ControllerCallback for track and playback-state updates. The song is
        // normalized in place before its bundle is built, so the service receives the corrected
        // fields.
        if (song == null) {
            return;
        }

        try {
            normalizeSongInfo(song);

            // The app's own session tracks are skipped here, and they also do not restart the idle
            // timer.
            if (!isOwnLyrifySong(song)) {
                Intent serviceIntent = new Intent(this, ScrobblerService.class);
                // Sent as an explicit service intent with the common "metachanged" action name and
                // the song bundle as extras, rather than as a broadcast.
                serviceIntent.setAction("com.android.music.metachanged");
                serviceIntent.putExtras(song.toBundle());
                // Grants the service read access to any content URI carried in the extras, such as
                // album art.
                serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startService(serviceIntent);

                // cancel followed by start restarts the full 900,000 ms countdown. Each forwarded
                // track therefore pushes the handler's stop back by 15 minutes from that moment.
                if (idleTimer != null) {
                    idleTimer.cancel();
                    idleTimer.start();
                }
            }

            AppLogger.debug(TAG, "fireIntent() called with: " + "song = [" + song + "]");

        } catch (Exception e) {
            // On failure, the song itself is logged as well, so the input that caused the
            // exception can be inspected.
            e.printStackTrace();
            ScrobbleLogger.logException(e);
            ScrobbleLogger.logScrobbledSong(song);
        }
    }

    /**
     * Returns whether iSong is generated by Lyrify own media session while the lockscreen is disabled
     */
    private boolean isOwnLyrifySong(TrackInfo song) {
        // Returns true only when the source contains this app's own package prefix and the
        // lockscreen is disabled. With the lockscreen on, the app's own tracks are scrobbled too.
        // A null source or an exception gives false, so the song is forwarded.
        try {
            if (song.source == null) {
                return false;
            }

            if (song.source.contains("com.landalor.android.lyrify") && !LockscreenManager.isLockscreenEnabled(this)) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
            ScrobbleLogger.logScrobbledSong(song);
        }

        return false;
    }

    /**
     * Normalize info for some apps
     */
    private void normalizeSongInfo(TrackInfo song) {
        // Mutates the song in place. Every fix runs inside a try block, so a failure leaves the
        // song partly normalized and sendTrackToScrobbler still forwards it.
        try {
            // we are going to handle manually "track" and "artist" rather than "album" and "title"
            if (song.track != null
                    && (song.album == null || song.album.equals("unknown"))
                    && (song.artist == null || song.artist.equals("unknown"))) {

                // Split an "artist - title" track field
                try {
                    // The limit of 2 splits only at the first " - ". For example, "X - Y - Z"
                    // gives artist "X" and track "Y - Z". A track without the separator yields one
                    // token, and tokens[1] then throws; the inner catch leaves track and artist
                    // unchanged.
                    String[] tokens = song.track.split(" - ", 2);
                    String artist = tokens[0].trim();
                    String title = tokens[1].trim();

                    // An empty part on either side of the separator keeps the original field, so
                    // "X - " changes only the artist.
                    if (!TextUtils.isEmpty(title)) {
                        song.track = title;
                    }

                    if (!TextUtils.isEmpty(artist)) {
                        song.artist = artist;
                    }

                } catch (Exception e) {
                    AppLogger.warn(TAG, "Failed to extract accurate information from YouTube Music");
                }
            }

            // The rules below depend on the source package, so they are skipped when the source is
            // unknown.
            if (song.source == null) {
                return;
            }

            // if iSong is coming from Apple Music without duration and position, mark it as playing with an unknown position
            if (song.source.contains("com.apple.android.music") && song.duration <= 0 && song.position <= 0) {
                song.playing = true;
                song.position = -1;
            }

            // Saavn or Gaana with a negative position are set as playing
            if (song.source.contains("com.saavn.android") || song.source.contains("com.gaana")) {
                if (song.position < 0) {
                    song.playing = true;
                }
            }

            // A duration under 1000 from this source is treated like an unknown one. For example,
            // duration 0 gives position -1 and playing true, even when the previous rule did not
            // apply.
            if (song.source.contains("com.gaana") && song.duration < 1000) {
                song.position = -1;
                song.playing = true;
            }

            if (song.source.contains("com.doubleTwist.androidPlayer") || song.source.contains("com.doubleTwist.androidPlayerProKey")) {
                // Tracks from these sources are always forwarded as not playing, whatever state
                // the handler reported.
                song.playing = false;
            }

            // The position timestamp is set to -1 while the position itself is kept.
            if (song.source.contains("com.maxmpz.audioplayer") || song.source.contains("com.maxmpz.audioplayer.unlock")) {
                // Poweramp: drop the position timestamp
                song.positionTimestamp = -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
            ScrobbleLogger.logScrobbledSong(song);
        }
    }

    /**
     * Sends notification listener status
     */
    private void sendListenerStatus() {
        AppLogger.info(TAG, "sendMXMNotificationListenerStatus");

        // No broadcast at all while the lockscreen is disabled.
        if (!LockscreenManager.isLockscreenEnabled(this)) {
            return;
        }

        StatusBarNotification[] actives;

        try {
            // Any exception here ends the method without a broadcast. The exception is printed but
            // not sent to ScrobbleLogger, unlike elsewhere in this class.
            actives = getActiveNotifications();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A null result becomes an empty array, so putNotifications always adds
        // EXTRA_NOTIFICATIONS to the status.
        StatusBarNotification[] sbns = actives == null ? new StatusBarNotification[0] : actives;
        Intent intent = new Intent(ACTION_SEND_MXM_NOTIFICATION_LISTENER_STATUS);
        putNotifications(this, intent, sbns);

        // send last valid MediaController status
        TrackInfo song = LockscreenNotificationListener.getInstance().getTrackInfo();

        if (song != null) {
            // The last track is attached only if the handler reports its source session as still
            // active and the lockscreen service accepts it as a valid media controller. Otherwise
            // the status carries notifications only.
            if (mediaHandler.isSessionActive(song.getSource()) && LockscreenService.isValidMediaController(this, song)) {
                intent.putExtra(EXTRA_MEDIA_CONTROLLER_STATUS, song.toJson().toString());
            }
        }

        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sends notification posted
     */
    private void sendNotificationPosted(StatusBarNotification sbn) {
        // Same lockscreen gate as sendListenerStatus. While the lockscreen is off, notification
        // changes are not broadcast.
        if (sbn == null || !LockscreenManager.isLockscreenEnabled(this)) {
            return;
        }

        AppLogger.info(TAG, "sendNotificationPosted: " + sbn);

        Intent intent = new Intent(ACTION_ON_NOTIFICATION_POSTED);
        // Unlike putNotifications, this path skips the RemoteViews and app-label title fallbacks,
        // so the message's title may be empty or null.
        putNotificationExtra(intent, sbn);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sends notification removed
     */
    private void sendNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null || !LockscreenManager.isLockscreenEnabled(this)) {
            return;
        }

        AppLogger.info(TAG, "sendNotificationRemoved: " + sbn);

        Intent intent = new Intent(ACTION_ON_NOTIFICATION_REMOVED);
        putNotificationExtra(intent, sbn);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * To hide System Alert Windows from NotificationCenter
     */
    private void snoozeAlertWindowNotification(StatusBarNotification sbn) {
        // snoozeNotification exists only from API 26, so older versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Only notifications posted by the system package are considered.
        if (!sbn.getPackageName().equals("android")) {
            return;
        }

        // notification from the OS
        boolean block = false;
        Notification notification = sbn.getNotification();
        String appName = getApplicationContext().getPackageName();

        // The system posts two kinds of these notifications. One carries a foreground-apps list
        // and is blocked when this app's package is in it; one with a null title is left alone.
        // The other is matched by channel id.
        if (notification.extras.containsKey("android.foregroundApps")) {
            if (notification.extras.getString(Notification.EXTRA_TITLE) == null) {
                return;
            }

            String[] apps = notification.extras.getStringArray("android.foregroundApps");

            if (apps == null) {
                return;
            }

            for (String app : apps) {
                if (appName.equals(app)) {
                    block = true;
                    break;
                }
            }

        } else if (TextUtils.equals(
                notification.getChannelId(),
                String.format("com.android.server.wm.AlertWindowNotification - %s", appName))) {
            block = true;
        }

        if (block) {
            // The notification is snoozed by key for this long duration in milliseconds, which
            // hides it from the notification shade until the duration runs out.
            snoozeNotification(sbn.getKey(), 10000000000000L);
        }
    }

    @Override
    public void onClientChange(boolean clearing) {
        // RemoteController callbacks reach this service because it was passed to the handler's
        // start. Each one logs and forwards the event unchanged to mediaHandler.
        AppLogger.debug(TAG, "onClientChange");

        mediaHandler.onPlayingChanged(clearing);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        AppLogger.debug(TAG, "onClientPlaybackStateUpdate");

        mediaHandler.onPlaybackStateChanged(state);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        // The overload with timing data goes to onPlaybackPositionUpdate, while the
        // single-argument form goes to onPlaybackStateChanged.
        AppLogger.debug(TAG, "onClientPlaybackStateUpdate");

        mediaHandler.onPlaybackPositionUpdate(state, stateChangeTimeMs, currentPosMs, speed);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        AppLogger.debug(TAG, "onClientTransportControlUpdate");

        mediaHandler.onPlaybackFlagsChanged(transportControlFlags);
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        AppLogger.debug(TAG, "onClientMetadataUpdate");

        mediaHandler.onMetadataUpdated(metadataEditor);
    }

    /**
     * Inner, non-static class, so it can call the outer service's sendTrackToScrobbler. Track and
     * playback-state updates take the same path, and both pass through normalization, the own-song
     * filter and the idle-timer restart.
     */
    class ControllerCallback implements NotificationListenerBase.SessionCallback {

        private ControllerCallback() {
        }

        @Override
        public void onTrackUpdated(TrackInfo track) {
            sendTrackToScrobbler(track);
        }

        @Override
        public void onPlaybackStateUpdated(TrackInfo track) {
            sendTrackToScrobbler(track);
        }

        @Override
        public void onSessionEnded(String packageName) {
            // Reports the ended session's package to the lockscreen service.
            LockscreenService.notifyMediaControllerDestroyed(MXMNotificationListenerService.this, packageName);
        }
    }

    // Broadcast receiver to manage Lyrify commands
    static class CommandReceiver extends BroadcastReceiver {
        /**
         * Holds the service weakly, so the registered receiver does not keep a destroyed service
         * alive. If the reference has been cleared, onReceive drops every broadcast.
         */
        WeakReference<MXMNotificationListenerService> serviceRef;

        public CommandReceiver(MXMNotificationListenerService serviceRef) {
            super();

            this.serviceRef = new WeakReference<>(serviceRef);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            MXMNotificationListenerService service = serviceRef.get();

            if (service == null) {
                return;
            }

            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case ACTION_REQUEST_MXM_NOTIFICATION_LISTENER_STATUS:
                    service.sendListenerStatus();
                    break;

                case ACTION_CANCEL_NOTIFICATION:
                    // cancel a given notification from notification center
                    NotificationMessage message = null;

                    try {
                        // Setting the class loader lets unparcelling find the nested
                        // NotificationMessage class. Any exception leaves the message null, and
                        // nothing is cancelled.
                        intent.setExtrasClassLoader(NotificationMessage.class.getClassLoader());
                        message = intent.getParcelableExtra(EXTRA_NOTIFICATION);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ScrobbleLogger.logException(e);
                    }

                    if (message != null) {
                        // Key-based cancel from API 21. Older versions use package, tag and id,
                        // which matches the constructor leaving the key null below API 20.
                        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            service.cancelNotification(message.getKey());

                        } else {
                            service.cancelNotification(message.getPackageName(), message.getTag(), message.getId());
                        }
                    }
                    break;

                case ACTION_CANCEL_ALL:
                    break;

                case ACTION_MEDIA_CONTROLLER_PLAYPAUSE:
                    if (service.mediaHandler != null) {
                        // The package extra comes from the static helpers, which never send an
                        // empty one. The handler uses it to choose which player receives the
                        // command.
                        service.mediaHandler.togglePlayback(intent.getStringExtra(EXTRA_MEDIA_CONTROLLER_PACKAGE));
                    }

                    break;

                case ACTION_MEDIA_CONTROLLER_NEXT:
                    if (service.mediaHandler != null) {
                        service.mediaHandler.skipNext(intent.getStringExtra(EXTRA_MEDIA_CONTROLLER_PACKAGE));
                    }

                    break;

                case ACTION_MEDIA_CONTROLLER_PREV:
                    if (service.mediaHandler != null) {
                        service.mediaHandler.skipPrevious(intent.getStringExtra(EXTRA_MEDIA_CONTROLLER_PACKAGE));
                    }

                    break;
            }
        }
    }

    /**
     * A custom simplified notification data holder. This is generated from StatusBarNotification
     */
    public static class NotificationMessage implements Parcelable {
        /**
         * Required by Parcelable. createFromParcel delegates to the Parcel constructor, which
         * reads fields in writeToParcel's exact order.
         */
        public static final Creator<NotificationMessage> CREATOR = new Creator<NotificationMessage>() {
            @Override
            public NotificationMessage createFromParcel(Parcel in) {
                return new NotificationMessage(in);
            }

            @Override
            public NotificationMessage[] newArray(int size) {
                return new NotificationMessage[size];
            }
        };
        /**
         * A snapshot copied once at construction or unparcelling. No field tracks later changes to
         * the original notification.
         */
        boolean mediaNotification;
        String key;
        String group;
        String tag;
        String packageName;
        int id;
        int priority;
        int flags;
        int visibility;
        long postTime;
        CharSequence title;
        CharSequence text;
        CharSequence subText;
        boolean clearable;
        PendingIntent contentIntent;

        /**
         * Key and group are null below API 20. Visibility defaults to public below API 21, so
         * shouldHideContent never hides content there. mediaNotification calls the lockscreen
         * listener singleton, so that singleton must already exist.
         */
        NotificationMessage(StatusBarNotification sbn) {
            this.id = sbn.getId();
            this.key = ViewUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT_WATCH) ? sbn.getKey() : null;
            this.tag = sbn.getTag();
            this.postTime = sbn.getPostTime();
            this.priority = sbn.getNotification().priority;
            this.title = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            this.text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            this.subText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            this.packageName = sbn.getPackageName();
            this.clearable = sbn.isClearable();
            this.group = ViewUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT_WATCH) ? sbn.getNotification().getGroup() : null;
            this.flags = sbn.getNotification().flags;
            this.visibility = ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP) ? sbn.getNotification().visibility : Notification.VISIBILITY_PUBLIC;
            this.contentIntent = sbn.getNotification().contentIntent;
            this.mediaNotification = LockscreenNotificationListener.getInstance().matchesMetadataTitle(sbn);
        }

        /**
         * The read order must mirror writeToParcel exactly: id, key, tag, postTime, priority, the
         * text bundle, package, clearable, group, flags, visibility, contentIntent,
         * mediaNotification. A new field has to be added in the same place in both methods.
         */
        NotificationMessage(Parcel in) {
            this.id = in.readInt();
            this.key = in.readString();
            this.tag = in.readString();
            this.postTime = in.readLong();
            this.priority = in.readInt();

            // The texts travel in a Bundle because putCharSequence keeps CharSequence values,
            // including styled ones, across the parcel.
            Bundle bundle = in.readBundle();
            this.title = bundle.getCharSequence(Notification.EXTRA_TITLE);
            this.text = bundle.getCharSequence(Notification.EXTRA_TEXT);
            this.subText = bundle.getCharSequence(Notification.EXTRA_SUB_TEXT);

            this.packageName = in.readString();
            // Booleans are written as int 1 or 0, and any value other than 1 reads back as false.
            this.clearable = in.readInt() == 1;
            this.group = in.readString();
            this.flags = in.readInt();
            this.visibility = in.readInt();
            // A null content intent is written as a null marker by writeParcelable and reads back
            // as null here.
            this.contentIntent = in.readParcelable(PendingIntent.class.getClassLoader());
            this.mediaNotification = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.key);
            dest.writeString(this.tag);
            dest.writeLong(this.postTime);
            dest.writeInt(this.priority);

            // The same three extras keys are used here as in the Parcel constructor, so the bundle
            // is read back under the same names.
            Bundle bundle = new Bundle();
            bundle.putCharSequence(Notification.EXTRA_TITLE, this.title);
            bundle.putCharSequence(Notification.EXTRA_TEXT, this.text);
            bundle.putCharSequence(Notification.EXTRA_SUB_TEXT, this.subText);
            dest.writeBundle(bundle);

            dest.writeString(this.packageName);
            dest.writeInt(this.clearable ? 1 : 0);
            dest.writeString(this.group);
            dest.writeInt(this.flags);
            dest.writeInt(this.visibility);
            dest.writeParcelable(contentIntent, 0);
            dest.writeInt(this.mediaNotification ? 1 : 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public int getId() {
            return this.id;
        }

        public String getKey() {
            return key;
        }

        public String getTag() {
            return this.tag;
        }

        public long getPostTime() {
            return this.postTime;
        }

        public int getPriority() {
            return this.priority;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private boolean shouldHideContent(Context context) {
            // Content is hidden only when all three hold: API 21 or higher, visibility other than
            // public, and the user setting on. For example, a private notification with the
            // setting enabled shows the placeholder text.
            if (ViewUtils.isApiBelow(Build.VERSION_CODES.LOLLIPOP)) {
                return false;
            }

            if (visibility == Notification.VISIBILITY_PUBLIC) {
                return false;
            }

            // user preference
            return LockscreenSettings.isHideSensibleContent(context);
        }

        private String getHiddenContentText(Context context) {
            // A null context gives an empty string instead of the placeholder resource.
            if (context == null) {
                return "";
            }

            return context.getString(R.string.lockscreen_notification_hidden_content);
        }

        public CharSequence getTitle(Context context) {
            // A null or empty title is returned unchanged, without checking the hide setting, so
            // callers must handle null. getText and getSubText follow the same rule.
            if (TextUtils.isEmpty(this.title)) {
                return this.title;
            }

            return shouldHideContent(context) ? getHiddenContentText(context) : this.title;
        }

        public CharSequence getText(Context context) {
            if (TextUtils.isEmpty(this.text)) {
                return this.text;
            }

            return shouldHideContent(context) ? getHiddenContentText(context) : this.text;
        }

        public CharSequence getSubText(Context context) {
            if (TextUtils.isEmpty(this.subText)) {
                return this.subText;
            }

            return shouldHideContent(context) ? getHiddenContentText(context) : this.subText;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public boolean isClearable() {
            return this.clearable;
        }

        public String getGroup() {
            return this.group;
        }

        public boolean isGroupSummary() {
            // Always false below API 20. Otherwise a flags value of 0x210 has FLAG_GROUP_SUMMARY
            // (0x200) set, so this returns true.
            if (!ViewUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT_WATCH)) {
                return false;
            }

            boolean summary = (flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY;

            return summary;
        }

        public boolean isAutoCancel() {
            // The same 0x210 example has FLAG_AUTO_CANCEL (0x10) set, so this is true as well.
            return (flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL;
        }

        public int getVisibility() {
            return visibility;
        }

        public PendingIntent getContentIntent() {
            // The snapshot keeps the original PendingIntent, so a receiver can use it to open the
            // notification's content.
            return contentIntent;
        }

        public boolean isMediaNotification() {
            return mediaNotification;
        }

        @Override
        public String toString() {
            // One field per line for logs. The group-summary and auto-cancel lines are derived
            // from flags. Visibility, the content intent and mediaNotification are not printed.
            return "id: " + id +
                    "\n" +
                    "key: " + key +
                    "\n" +
                    "tag: " + tag +
                    "\n" +
                    "when: " + postTime +
                    "\n" +
                    "priority: " + priority +
                    "\n" +
                    "title: " + title +
                    "\n" +
                    "text: " + text +
                    "\n" +
                    "subtext: " + subText +
                    "\n" +
                    "package: " + packageName +
                    "\n" +
                    "isClearable: " + clearable +
                    "\n" +
                    "flags: " + flags +
                    "\n" +
                    "group: " + group +
                    "\n" +
                    "group summuary: " + isGroupSummary() +
                    "\n" +
                    "is autocancel: " + isAutoCancel() +
                    "\n";

        }
    }
}
