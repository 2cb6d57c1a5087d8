/*
 * Drives the flow that asks the user to grant overlay (draw-over) and notification-listener
 * access, and reminds them through a notification. Static helpers start this service with an
 * action string, and onStartCommand dispatches on it: it opens system settings, shows or cancels
 * the reminder notification, or reschedules the reminder through AlarmManager. After sending the
 * user to settings, an inner handler checks once per second for up to two minutes; once the
 * permission is on, it reports the event to analytics and relaunches the matching permission
 * screen. Reminder state (the scheduled, don't-show-again and already-reported flags) lives in one
 * shared preferences file that several methods read and write.
 */
package app.ui;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.wnafee.vector.compat.ResourcesCompat;

import java.util.concurrent.TimeUnit;

public class FloatingPermissionService extends Service {

	//----------------------------------
	//  Constants
	//----------------------------------

    public static final int notificationId = "com.landalor.android.service.FloatingPermissionService".hashCode();
    private static final int altNotificationId = notificationId+1;

    // maximum time the poller keeps checking for the permission
    private static final long pollIntervalMillis = TimeUnit.MINUTES.toMillis(2L);

	//----------------------------------
	//  Construction
	//----------------------------------

	public FloatingPermissionService(){

	}

	//----------------------------------
	//  Methods
	//----------------------------------

	@Override
	public IBinder onBind(final Intent intent) {
		// Nothing can bind to this service; all work arrives as startService intents handled in
		// onStartCommand.
		return null;
	}


	/**
	 * send notification only when permissions needed, and a recent update was done
     */
	public static void sendUpdateNotificationIfNeeded(final Context context) {
		// Both conditions must hold; this path passes false, so the update notification carries no
		// "don't show again" action, unlike the alarm-driven reminder.
		if(FloatingPermissionActivity.needsPermission(context)){
			if(MxmApplication.isVersionChanged()){
				sendNotification(context, Entrypoint.UPDATE_NOTIFICATION, false);
			}
		}
	}

	/**
	 * schedule alarm firing the service action
	 * (once, in 1 day)
     */
	public static void scheduleReminder(final Context context, final String source) {
		// One day is 86,400,000 ms.
		scheduleReminderAfter(context, TimeUnit.DAYS.toMillis(1L), source);
	}

	/**
	 * schedule alarm firing the service action
     */
	public static void scheduleReminderAfter(final Context context, final long millisAfter, final String source) {
		if(context==null) return;
		if(!FloatingPermissionActivity.needsPermission(context)) return;
		try {
			// FLAG_NO_CREATE only looks up a PendingIntent with request code 666, this component
			// and this action; extras are not part of the match. If none exists but the prefs
			// still say a reminder is scheduled, that flag is stale, so it is reset before
			// isReminderDue reads it.
			if (PendingIntent.getService(context.getApplicationContext(), 666, new Intent(context.getApplicationContext(), FloatingPermissionService.class).setAction(ACTION_SEND_NOTIFICATION), PendingIntent.FLAG_NO_CREATE) == null) clearReminderScheduled(context);
			// Returns early when a reminder is already scheduled or the user opted out, so
			// repeated calls never stack alarms.
			if (!isReminderDue(context)) return;
			final SharedPreferences notificationPrefs = context.getSharedPreferences("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER", ConfigManager.getPrefsMode());
			// The scheduled flag stays true until the alarm's ACTION_SEND_NOTIFICATION clears it,
			// or until the check above finds no PendingIntent.
			notificationPrefs.edit().putBoolean("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_NOTIFICATION_LISTENER_SCHEDULED", true).apply();
			// Schedule an alarm to show the notification again
			final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			final PendingIntent pi = createReminderIntent(context, source);
			// RTC does not wake the device; the alarm is delivered when the device is next awake.
			// For example, a dismissal schedules it for now + 259,200,000 ms (3 days).
			am.set(AlarmManager.RTC, System.currentTimeMillis() + millisAfter, pi);
		}catch(final Exception e){
			// Failures are only logged; the caller gets no signal that nothing was scheduled.
			e.printStackTrace();
		}
	}

	/**
	 * Request code 666 and ACTION_SEND_NOTIFICATION must stay identical to the lookup in
	 * scheduleReminderAfter and the cancel in cancelReminderForever, because PendingIntent
	 * identity depends on them. FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the
	 * latest source wins.
	 */
	private static PendingIntent createReminderIntent(final Context context, final String source) {
		final Intent intent = new Intent(context.getApplicationContext(), FloatingPermissionService.class);
		intent.setAction(ACTION_SEND_NOTIFICATION);
        // A null or empty source leaves the extra out, and the debug log in onStartCommand then
        // prints null.
        if(!TextUtils.isEmpty(source)){
            intent.putExtra(EXTRA_NOTIFICATION_SOURCE, source);
        }
		return PendingIntent.getService(context.getApplicationContext(), 666, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Called after the alarm action has run, and when the alarm's PendingIntent turns out to be
	 * missing, so that a new reminder can be scheduled.
	 */
	private static void clearReminderScheduled(final Context context){
		if(context==null) return;
		try {
			final SharedPreferences notificationPrefs = context.getSharedPreferences("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER", ConfigManager.getPrefsMode());
			notificationPrefs.edit().putBoolean("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_NOTIFICATION_LISTENER_SCHEDULED", false).apply();
		}catch(final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A reminder is due only when none is scheduled and the user has not opted out.
	 */
	private static boolean isReminderDue(final Context context){
        try {
			final SharedPreferences notificationPrefs = context.getSharedPreferences("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER", ConfigManager.getPrefsMode());
			final boolean scheduled = notificationPrefs.getBoolean("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_NOTIFICATION_LISTENER_SCHEDULED", false);
			final boolean dontShowAgain = notificationPrefs.getBoolean("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_DONT_SHOW_AGAIN", false);
            return !scheduled && !dontShowAgain;
        }catch(final Exception e) {
            e.printStackTrace();
		}
		// Reached only when reading prefs throws; returning false then suppresses scheduling
		// rather than risking a duplicate alarm.
		return false;
	}

	/**
	 * Opting out sets the don't-show-again flag, which makes isReminderDue return false from then
	 * on, and then cancels any pending alarm. The null source still matches the scheduled
	 * PendingIntent, because extras are ignored when matching.
	 */
	private static void cancelReminderForever(final Context context){
		try {
			final SharedPreferences notificationPrefs = context.getSharedPreferences("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER", ConfigManager.getPrefsMode());
			notificationPrefs.edit().putBoolean("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_DONT_SHOW_AGAIN", true).apply();
			// cancel any scheduled notifications..
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = createReminderIntent(context, null);
			am.cancel(pi);
		}catch(final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing for a null context or where notification listeners are unsupported; otherwise
	 * it writes the tip-dismissed flag into the shared notification prefs file.
	 */
	public static void markTipDismissed(final Context context){
        if(context==null) return;
        if(!NotificationListenerHelper.isNotificationListenerSupported())return;
		try {
			final SharedPreferences notificationPrefs = context.getSharedPreferences("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER", ConfigManager.getPrefsMode());
			notificationPrefs.edit().putBoolean("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_NOTIFICATION_TIP_DISMISSED_NEW", true).apply();
		}catch(final Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Does not open settings itself. It starts this service so that the settings launch and the
     * poller run in the service, not in the caller. Enums travel as ordinals and are decoded by
     * index in onStartCommand, so enum declaration order must stay stable. Returns true once
     * startService does not throw, which does not mean settings actually opened.
     */
    public static boolean startNotificationSettings(final Context context, final Entrypoint source, final Feature feature){
        if(context==null) return false;
        if(!NotificationListenerHelper.isNotificationListenerSupported())return false;

        final Entrypoint entrypoint = source!=null?source:Entrypoint.OTHER;
        final Feature traceFeature = feature==null?Feature.UNKOWN:feature;

        // let the service open the settings
		try {
			final Intent in = new Intent(context, FloatingPermissionService.class);
			in.setAction(ACTION_OPEN_NOTIFICATION_SETTINGS);
			in.putExtra(EXTRA_SOURCE, entrypoint.ordinal());
			in.putExtra(EXTRA_FEATURE, traceFeature.ordinal());
			context.startService(in);
			return true;
		}catch(final Exception e) {
			e.printStackTrace();
		}
		return false;
    }

    /**
     * Same hand-off as startNotificationSettings but for overlay access; the platform-level check
     * (Marshmallow or later) happens later, in openDrawOverSettings.
     */
    public static boolean startDrawOverSettings(final Context context, final Entrypoint source, final Feature feature){
        if(context==null) return false;

        final Entrypoint entrypoint = source!=null?source:Entrypoint.OTHER;
        final Feature traceFeature = feature==null?Feature.UNKOWN:feature;

        // let the service open the settings
		try {
			final Intent in = new Intent(context, FloatingPermissionService.class);
			in.setAction(ACTION_OPEN_DRAW_OVER_SETTINGS);
			in.putExtra(EXTRA_SOURCE, entrypoint.ordinal());
			in.putExtra(EXTRA_FEATURE, traceFeature.ordinal());
			context.startService(in);
			return true;
		}catch(final Exception e){
			e.printStackTrace();
		}
		return false;
    }

    /**
     * Records the click, then tries the explicit settings activity component on API 18+. It falls
     * back to the public ACTION_NOTIFICATION_LISTENER_SETTINGS action only when the API is lower
     * or the first attempt throws. Returns false only if that fallback throws or the early checks
     * fail.
     */
    private static boolean openNotificationListenerSettings(final Context context, final Entrypoint source, final Feature feature){
        if(context==null) return false;
        if(!NotificationListenerHelper.isNotificationListenerSupported())return false;

		final Entrypoint entrypoint = source!=null?source:Entrypoint.OTHER;
		final Feature traceFeature = feature==null?Feature.UNKOWN:feature;

        trackClick(context, Permission.NOTIFICATION_LISTENER, entrypoint, traceFeature);

        // Hit settings
		boolean hasChecked = false;

		try {
			// JELLY_BEAN_MR2 is API level 18.
			if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
				final Intent intent = new Intent();
				// Keeps the settings screen out of the recents list.
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
				ViewUtils.startActivitySafely(context, intent);
				hasChecked = true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if(!hasChecked) {
			try {
				final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				ViewUtils.startActivitySafely(context, intent);
			} catch (final Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

    /**
     * Overlay access is a runtime grant only from API 23 onward; below that this returns false.
     * Otherwise it returns true right after issuing the request, whatever the user then chooses.
     */
    private static boolean openDrawOverSettings(final Context context, final Entrypoint source, final Feature feature){
        if(context==null) return false;
        if(!PermissionsHelper.isMarshmallowOrLater()) return false;

        final Entrypoint entrypoint = source!=null?source:Entrypoint.OTHER;
        final Feature traceFeature = feature==null?Feature.UNKOWN:feature;

        trackClick(context, Permission.DRAW_OVER, entrypoint, traceFeature);

        // Hit settings
		PermissionsHelper.requestOverlayPermission(context);
		return true;
	}

    private static final String notificationTag = "NotificationPermissionService";

	/**
	 * Each action string selects one branch of the onStartCommand switch, so the strings must be
	 * distinct; EXTRA_SOURCE and EXTRA_FEATURE carry enum ordinals.
	 */
	public static final String ACTION_OPEN_NOTIFICATION_SETTINGS = "com.landalor.android.service.FloatingPermissionService.ACTION_OPEN_NOTIFICATION_SETTINGS";
	public static final String ACTION_OPEN_DRAW_OVER_SETTINGS = "com.landalor.android.service.FloatingPermissionService.ACTION_OPEN_DRAW_OVER_SETTINGS";
    public static final String ACTION_OPEN_PERMISSION_ACTIVITY = "com.landalor.android.service.FloatingPermissionService.ACTION_OPEN_PERMISSION_ACTIVITY";
    public static final String ACTION_OPEN_SPOTIFY = "com.landalor.android.service.FloatingPermissionService.ACTION_OPEN_SPOTIFY";
	public static final String EXTRA_SOURCE = "com.landalor.android.service.FloatingPermissionService.EXTRA_SOURCE";
	public static final String EXTRA_FEATURE = "com.landalor.android.service.FloatingPermissionService.EXTRA_FEATURE";

    public static final String ACTION_SEND_NOTIFICATION = "com.landalor.android.service.FloatingPermissionService.ACTION_SEND_NOTIFICATION";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.landalor.android.service.FloatingPermissionService.ACTION_NOTIFICATION_DISMISSED";

    public static final String ACTION_NOTIFICATION_DONT_SHOW_AGAIN = "com.landalor.android.service.FloatingPermissionService.ACTION_NOTIFICATION_DONT_SHOW_AGAIN";

    /**
     * The concatenation yields a key with no dot before EXTRA_NOTIFICATION_SOURCE; it only has to
     * match between createReminderIntent, which writes it, and onStartCommand, which reads it.
     */
    public static final String EXTRA_NOTIFICATION_SOURCE = "com.landalor.android.service." +
            "" +
	"FloatingPermissionServiceEXTRA_NOTIFICATION_SOURCE";

    /**
     * Created lazily on the first settings action and then reused, so a second start restarts the
     * same instance's timer instead of running two pollers.
     */
    private NotificationPoller poller;

	/**
	 * Intents without an action fall through to the base implementation's default return. The
	 * reminder and dismissal actions stop the service and return START_NOT_STICKY, while the
	 * settings actions return START_STICKY and leave stopping to the poller.
	 */
	@Override
	public int onStartCommand(final Intent in, final int flags, final int startId) {
		try {

			// After a START_STICKY restart the system may deliver a null intent, which is ignored
			// here.
			if(in==null){
				return super.onStartCommand(in, flags, startId);
			}
			final String action = in.getAction();
			if(TextUtils.isEmpty(action)){
				return super.onStartCommand(in, flags, startId);
			}

			AppLogger.debug(notificationTag, "onStartCommand - action: "+action);

			switch(action){

                // Alarm delivery: posts the reminder with its "don't show again" action if the
                // permission is still missing, then clears the scheduled flag so a later dismissal
                // can schedule again.
                case ACTION_SEND_NOTIFICATION:
                    if(FloatingPermissionActivity.needsPermission(this)){
                        AppLogger.debug(notificationTag, "onStartCommand - source: "+in.getStringExtra(EXTRA_NOTIFICATION_SOURCE));
                        sendNotification(this, Entrypoint.NOTIFICATION, true);
                    }
                    clearReminderScheduled(this);
                    stopSelf();
                    return START_NOT_STICKY;

				case ACTION_OPEN_PERMISSION_ACTIVITY:{
					// Decodes the ordinal by index; an out-of-range value throws, and the outer
					// catch logs it and returns the default.
					final Entrypoint source = Entrypoint.values()[in.getIntExtra(EXTRA_SOURCE, Entrypoint.OTHER.ordinal())];
                    // cancel notification
                    cancelNotification(this);
					ViewUtils.closeSystemDialogs(this);
                    // Rechecked because access may have been granted between posting the
                    // notification and the tap.
                    if(FloatingPermissionActivity.needsPermission(this)){
                        FloatingPermissionActivity.launch(this, source);
                    }
                    // Breaks instead of stopping the service, so it stays running until stopped
                    // elsewhere.
                    break;
                }

				case ACTION_OPEN_NOTIFICATION_SETTINGS:{
					final Entrypoint source = Entrypoint.values()[in.getIntExtra(EXTRA_SOURCE, Entrypoint.OTHER.ordinal())];
					final Feature feature = Feature.values()[in.getIntExtra(EXTRA_FEATURE, Feature.UNKOWN.ordinal())];

					// send to system settings
					openNotificationListenerSettings(this, source, feature);
					// cancel notification
					cancelNotification(this);
					ViewUtils.closeSystemDialogs(this);
					// start polling
					if(poller==null) poller = new NotificationPoller();
					poller.start(feature, source, Permission.NOTIFICATION_LISTENER);
					// START_STICKY keeps the service eligible for restart while the poller waits
					// for the grant; the poller calls stopSelf when it finishes.
					return START_STICKY;
				}

				case ACTION_OPEN_DRAW_OVER_SETTINGS:{
					final Entrypoint source = Entrypoint.values()[in.getIntExtra(EXTRA_SOURCE, Entrypoint.OTHER.ordinal())];
					final Feature feature = Feature.values()[in.getIntExtra(EXTRA_FEATURE, Feature.UNKOWN.ordinal())];

					// send to system settings
					openDrawOverSettings(this, source, feature);
					// cancel notification
					cancelNotification(this);
					ViewUtils.closeSystemDialogs(this);
					// start polling
					if(poller==null) poller = new NotificationPoller();
					poller.start(feature, source, Permission.DRAW_OVER);

					return START_STICKY;
				}

                case ACTION_OPEN_SPOTIFY:
                    MusicPlayer.SPOTIFY.open(this, true);
                    break;

                case ACTION_NOTIFICATION_DISMISSED:
                    // schedule reminder in 3 days
                    scheduleReminderAfter(this, TimeUnit.DAYS.toMillis(3L), Entrypoint.NOTIFICATION.label);
                    stopSelf();
                    return START_NOT_STICKY;

                // Opt-out path: removes the notification and blocks all future reminders through
                // cancelReminderForever.
                case ACTION_NOTIFICATION_DONT_SHOW_AGAIN:
                    cancelNotification(this);
                    ViewUtils.closeSystemDialogs(this);
                    // cancel globally
                    cancelReminderForever(this);
                    stopSelf();
                    return START_NOT_STICKY;

				default:
					break;

			}

		}catch(final Exception e){
			// Any failure, including a bad ordinal, ends here and falls through to the default
			// return.
			e.printStackTrace();
		}

		return super.onStartCommand(in, flags, startId);
	}

    @Override
    public void onCreate(){
        super.onCreate();
        AppLogger.debug(notificationTag, "onCreate");
    }

	@Override
	public void onDestroy(){
        // Drops the queued poll message so that no check runs against a destroyed service.
        if(poller!=null) poller.removeMessages(0);
        poller = null;
        AppLogger.debug(notificationTag, "onDestroy");
		super.onDestroy();
	}

    /**
     * Inner, non-static class so it can call stopSelf and use the service as its Context. It runs
     * one self-rescheduling chain of message 0: start resets the chain, and each handleMessage
     * either ends the service or posts the next check.
     */
    class NotificationPoller extends WeakHandler{

        private FloatingPermissionService.Feature feature;
        private Entrypoint source;
		private Permission permission;
        private long startTimeMillis;

        private NotificationPoller(){}

        public void start(final FloatingPermissionService.Feature feature, final Entrypoint source, final Permission permission){
            // Null feature and source fall back to UNKOWN and OTHER, the same defaults the static
            // helpers use.
            this.feature = feature!=null?feature:Feature.UNKOWN;
            this.source = source!=null?source: Entrypoint.OTHER;
            this.permission = permission;
            try {
                // Clears any queued check before resetting the clock, so a restart does not leave
                // two chains running.
                removeMessages(0);
                startTimeMillis = System.currentTimeMillis();
                sendEmptyMessage(0);
            }catch(final Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public boolean handleMessage(final Message msg) {
            try {
                final long differenceMs = System.currentTimeMillis() - startTimeMillis;
                // The permission check runs before the timeout test, so a grant detected on the
                // last tick still prompts. Example: started at t=0, checks run at about 0 s, 1 s,
                // 2 s and so on; once 120,000 ms have passed without a grant, stopSelf ends the
                // whole service.
                if(checkPermissionAndPrompt() || differenceMs >= pollIntervalMillis){
                    stopSelf();
                }else{
                    sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(1L));
                }
            }catch(final Exception e){
                // Any failure during a check ends polling and stops the service.
                AppLogger.debug(notificationTag, "polling MORTO");
                e.printStackTrace();
                stopSelf();
            }
            return true;
        }

		/**
		 * Both permissions are read, but only the one being polled is used. PHONE falls to the
		 * default and returns false, so polling for it would run until the timeout. On a grant, it
		 * reports the event and opens the lockscreen screen for LOCKSCREEN, or otherwise the
		 * floating permission screen.
		 */
		public boolean checkPermissionAndPrompt(){

        	final Context context = FloatingPermissionService.this;

			final boolean drawOverEnabled = PermissionsHelper.canDrawOverlay(context);
			final boolean notificationListenerEnabled = NotificationListenerHelper.isNotificationListenerEnabledSafely(context);

			switch(permission){

				case DRAW_OVER:{
					if(!drawOverEnabled){
						return false;
					}
					trackEnabled(FloatingPermissionService.this, permission, source, feature);
					if(feature == Feature.LOCKSCREEN){
						LockscreenPermissionActivity.startIfNeeded(context, source, false);
					}else{
						// FLAG_ACTIVITY_TASK_ON_HOME places the launched task above the home
						// screen, so leaving it returns to the launcher rather than to settings.
						FloatingPermissionActivity.launchWithFlags(context, source, false, true, Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					}
					return true;
				}

				case NOTIFICATION_LISTENER:{
					if(!notificationListenerEnabled){
						return false;
					}
					trackEnabled(FloatingPermissionService.this, permission, source, feature);
					if(feature == Feature.LOCKSCREEN){
						LockscreenPermissionActivity.startIfNeeded(context, source, false);
					}else{
						FloatingPermissionActivity.launchWithFlags(context, source, false, true, Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					}
					return true;
				}

				default:
					return false;
			}
        }
    }

    /**
     * Posts nothing when the permission is no longer needed. Otherwise it builds an
     * auto-cancelling, maximum-priority notification whose tap, Enable action and optional opt-out
     * action all route back into this service.
     */
    public static void sendNotification(final Context context, final Entrypoint source, final boolean dontShowAgain){
        if(!FloatingPermissionActivity.needsPermission(context)){
            return;
        }

        try {

            final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setAutoCancel(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setVibrate(new long[0]);

            // The Spotify text and images are used only when the source is SPOTIFY_ACTIVE and
            // Spotify is installed; the same test is repeated for the title, message and picture,
            // so all three stay consistent.
            boolean useSpotify = source==Entrypoint.SPOTIFY_ACTIVE;

            // setup texts
			final String titleDefault = context.getString(R.string.notification_tip_notification_title);
			final String title = useSpotify && ShareUtils.isSpotifyInstalled(context)? context.getString(R.string.notification_tip_notification_title_spotify) : titleDefault;
			mBuilder.setContentTitle(title);

			final String msgDefault = context.getString(R.string.notification_tip_notification_msg);
			final String msg = useSpotify && ShareUtils.isSpotifyInstalled(context)? context.getString(R.string.notification_tip_notification_msg_spotify) : msgDefault;
			mBuilder.setContentText(msg);

            mBuilder.setSmallIcon(R.drawable.notification_icon);

            // create large bitmap
            final int bigImageBmpSize = (int) ViewUtils.dpToPx(40.0F, context);
			final Bitmap logoBmp = Bitmap.createBitmap(bigImageBmpSize, bigImageBmpSize, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(logoBmp);
			// The vector drawable is rasterized onto the canvas because setLargeIcon takes a
			// Bitmap.
			final Drawable vector = ResourcesCompat.getDrawable(context, R.drawable.notification_listener_tip_large_icon);

			vector.setBounds(0, 0, logoBmp.getWidth(), logoBmp.getHeight());
			vector.draw(canvas);
			mBuilder.setLargeIcon(logoBmp);

			mBuilder.setColor(ColorUtils.getColor(context, R.color.mxm_detail));

			final NotificationCompat.BigPictureStyle bigNotificationStyle = new NotificationCompat.BigPictureStyle();
			bigNotificationStyle.setBigContentTitle(title);
			bigNotificationStyle.setSummaryText(msg);

            final int bimap = (useSpotify && ShareUtils.isSpotifyInstalled(context)) ? R.drawable.notification_permission_large_image_spotify : R.drawable.notification_permission_large_image;
            bigNotificationStyle.bigPicture(BitmapFactory.decodeResource(context.getResources(), bimap));
            mBuilder.setStyle(bigNotificationStyle);

            // setup interactions
            final Intent discardIntent = new Intent(context.getApplicationContext(), FloatingPermissionService.class);
            discardIntent.setAction(ACTION_NOTIFICATION_DISMISSED);
            // The delete intent feeds ACTION_NOTIFICATION_DISMISSED, which schedules the 3-day
            // reminder.
            final PendingIntent discardPendingIntent = PendingIntent.getService(context.getApplicationContext(), 668, discardIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setDeleteIntent(discardPendingIntent);

            final Intent pendingIntent = new Intent(context.getApplicationContext(), FloatingPermissionService.class);
            pendingIntent.setAction(ACTION_OPEN_PERMISSION_ACTIVITY);
            pendingIntent.putExtra(EXTRA_SOURCE, source.ordinal());
            // A tap on the body and the Enable button share this one PendingIntent, with request
            // code 667.
            final PendingIntent pendingIntentformBuilder = PendingIntent.getService(context.getApplicationContext(), 667, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntentformBuilder);

			mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_done, context.getString(R.string.notification_tip_notification_action_enable), pendingIntentformBuilder));

            if(dontShowAgain){
                final Intent rageIntent = new Intent(context.getApplicationContext(), FloatingPermissionService.class);
                rageIntent.setAction(ACTION_NOTIFICATION_DONT_SHOW_AGAIN);
                // Shares request code 668 with the delete intent but stays a distinct
                // PendingIntent, because its action differs and the action is part of
                // PendingIntent matching.
                final PendingIntent rageIntentIntentForBuilder = PendingIntent.getService(context.getApplicationContext(), 668, rageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_delete_forever, context.getString(R.string.notification_tip_notification_action_dont_show_again), rageIntentIntentForBuilder));
            }

            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing notificationId replaces any earlier reminder instead of adding a second one.
            nm.notify(notificationId, mBuilder.build());
            // The view is tracked only after notify returned without throwing.
            FloatingPermissionService.trackEntrypointView(context, source);

        }catch(final Exception e){
            e.printStackTrace();
        }
    }

    public static void cancelNotification(final Context context){
        try {
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationId);
        }catch(final Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Labels feed analytics, and ordinals travel through intent extras, so the declaration order
     * must not change.
     */
    public static enum Feature{
        FLOATING("floating"),
        LOCKSCREEN("lockscreen"),
        UNKOWN("unknown");
        public String label;
        private Feature(final String label){
            this.label = label;
        }
    }

    /**
     * Ordinals are sent in intents and decoded with values()[i], so constants must only be
     * appended. Labels name the source in analytics and in the reminder extra.
     */
    public static enum Entrypoint {
		TIP("tip"),
		NOMUSIC("nomusic"),
		DEEPLINK("deeplink"),
        NOTIFICATION("notification"),
        UPDATE("update"),
        SIDEBAR("sidebar"),
        SPOTIFY_NOPREMIUM("spotify_nopremium"),
        SPOTIFY_ACTIVE("spotify_active"),
		UPDATE_NOTIFICATION("update_notification"),
		SETTING("setting"),
        OTHER("other");

        public String label;
        private Entrypoint(final String label){
            this.label = label;
        }
    }

	/**
	 * Each constant holds its analytics click and enable action names (null for PHONE, which the
	 * isEmpty checks skip) and the prefs key recording that enabling was already reported.
	 */
	public static enum Permission {
		DRAW_OVER("click_draw", "enable_draw", "com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_DRAW_OVER_ENABLED_NOTIFIED"),
		NOTIFICATION_LISTENER("click_notification", "enable_notification", "com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_NOTIFICATION_LISTENER_ENABLED_NOTIFIED"),
		PHONE(null, null, "com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER.PREFS_PHONE_ENABLED_NOTIFIED");

		public String actionClickString;
		public String actionEnabledString;
		public String prefNotifiedEnabled;

		private Permission(final String actionClickString, final String actionEnabledString, final String prefNotifiedEnabled){
			this.actionClickString = actionClickString;
			this.actionEnabledString = actionEnabledString;
			this.prefNotifiedEnabled = prefNotifiedEnabled;
		}

		public boolean isEnableAlreadyNotified(final Context context){
			try {
				final SharedPreferences notificationPrefs = context.getSharedPreferences("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER", ConfigManager.getPrefsMode());
				return notificationPrefs.getBoolean(prefNotifiedEnabled, false);
			}catch(final Exception e) {
				e.printStackTrace();
			}
			// On a read failure, enabling counts as already reported.
			return true;
		}
	}

    /**
     * Logs the "show_entrypoint" event with the source label; a null context or null resources
     * makes it a no-op.
     */
    public static void trackEntrypointView(final Context context, final Entrypoint source){
        if(context==null) return;
        if(context.getResources()==null) return;
        final Entrypoint sourceF = source!=null?source:Entrypoint.OTHER;
        try {
            AnalyticsHelper.trackEvent("floating_permission", "show_entrypoint", sourceF.label, null);
        }catch(final Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same guards as trackEntrypointView, but it logs the "showed" event.
     */
    public static void trackEntrypointShown(final Context context, final Entrypoint source){
        if(context==null) return;
        if(context.getResources()==null) return;
        final Entrypoint sourceF = source!=null?source:Entrypoint.OTHER;
        try {
            AnalyticsHelper.trackEvent("floating_permission", "showed", sourceF.label, null);
        }catch(final Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only FLOATING uses the trackEvent path with the permission's click action name. Every other
     * feature, UNKOWN included, logs a lockscreen_*_clicked event with a bundle holding the source
     * and feature labels.
     */
    public static void trackClick(final Context context, final Permission permission, final Entrypoint source, final Feature feature){
        if(context==null) return;
        if(context.getResources()==null) return;
		final Entrypoint sourceF = source!=null?source:Entrypoint.OTHER;
		if(feature == Feature.FLOATING){
			try {
				if (!TextUtils.isEmpty(permission.actionClickString)) {
					AnalyticsHelper.trackEvent("floating_permission", permission.actionClickString, sourceF.label, null);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				final Bundle bundle = new Bundle();
				bundle.putString("context", sourceF.label);
				bundle.putString("feature", feature.label);

				String eventName;
				switch(permission){
					case DRAW_OVER:
						eventName = "lockscreen_draw_clicked";
						break;
					case NOTIFICATION_LISTENER:
						eventName = "lockscreen_notification_clicked";
						break;
					case PHONE:
						eventName = "lockscreen_phone_clicked";
						break;
					default:
						return;
				}
				AnalyticsHelper.logEvent(eventName, bundle);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

    }

	/**
	 * Reports each permission's enabling only once, guarded by its prefs key. For DRAW_OVER it
	 * first dismisses the foreground notifier. Null resources return before the flag is written,
	 * so a later call can still report.
	 */
	public static void trackEnabled(final Context context, final Permission permission, final Entrypoint source, final Feature feature){
		if(context==null) return;
		try {
			final SharedPreferences notificationPrefs = context.getSharedPreferences("com.landalor.android.util.VariousUtils.SHARED_PREFS_NOTIFICATION_LISTENER", ConfigManager.getPrefsMode());
			if(notificationPrefs.getBoolean(permission.prefNotifiedEnabled, false)){
				return;
			}

			if(permission == Permission.DRAW_OVER){
				FloatingHelper.ForegroundNotifier.dismissNotification(null);
			}

			if(context.getResources()==null) return;
			// The flag is written before any event is logged, so a logging failure does not cause
			// a second report.
			notificationPrefs.edit().putBoolean(permission.prefNotifiedEnabled, true).apply();
			final Entrypoint sourceF = source!=null?source: Entrypoint.OTHER;
			if(feature == Feature.FLOATING){
				// Only the UPDATE entrypoint with the FLOATING feature also logs the onboarding
				// events.
				if(sourceF == Entrypoint.UPDATE){
					switch(permission){
						case DRAW_OVER:
							AnalyticsHelper.logPlainEvent("onboard_permission_draw_enabled");
							break;
						case NOTIFICATION_LISTENER:
							AnalyticsHelper.logPlainEvent("onboard_permission_notification_enabled");
							break;
						default:
							break;
					}
				}
				if (!TextUtils.isEmpty(permission.actionEnabledString)) {
					AnalyticsHelper.trackEvent("floating_permission", permission.actionEnabledString, sourceF.label, null);
				}
			}
			// The generic permission_*_enabled event with a bundle is logged for every feature, in
			// addition to the FLOATING events above.
			final Bundle bundle = new Bundle();
			switch(permission){
				case DRAW_OVER:
					bundle.putString("context", sourceF.label);
					bundle.putString("feature", feature.label);
					AnalyticsHelper.logEvent("permission_draw_enabled", bundle);
					break;
				case NOTIFICATION_LISTENER:
					bundle.putString("context", sourceF.label);
					bundle.putString("feature", feature.label);
					AnalyticsHelper.logEvent("permission_notification_enabled", bundle);
					break;
				case PHONE:
					bundle.putString("context", sourceF.label);
					bundle.putString("feature", feature.label);
					AnalyticsHelper.logEvent("permission_phone_enabled", bundle);
					break;
				default:
					break;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

}
