/*
 * Shows synced lyrics for a track playing in another app, with playback state supplied by
 * ScrobblerService. The activity owns a LyricsController and a PlaybackTimer. syncPlayback sets
 * the timer's play state and position, either live from the service or from intent extras. Live
 * reads are written back into the intent so later non-live reads can replay them. A receiver,
 * registered in onStart and unregistered in onStop, routes "external_scrobbler_event" broadcasts
 * into syncPlayback. The timer must exist before the first sync.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.landalor.android.services.ScrobblerService;
import com.landalor.android.ui.fragment.plbl.XLBLFragment;

import app.ui.PlaybackController.ActivityType;

/**
 * The Class ExternalNotificationActivity.
 *
 * A simple activity container to host XLBLFragment.
 */
public class ExternalNotificationActivity extends LyricsContainerActivity {

    /**
     * Created in onCreate and disposed and nulled in onDestroy; it is registered and given the
     * timer as player on each onStart.
     */
    private LyricsController lyricsController;

	private PlaybackTimer lyricsTracker;
	
	
	private ScrobblerEventReceiver receiver;
	
	/**
	 * True between onStart and onStop; being static, it is shared by every instance.
	 */
	public static boolean visible = false;

	/**
	 * Set by syncPlayback from the activity's intent. When true, playback values come from the
	 * intent rather than the service, and the start-up analytics and notification dismissal are
	 * skipped.
	 */
	private boolean fromDeeplink = false;

	@Override
	protected boolean hasStandardLyricsControllerLifecycle() {
        return false;
	}

	@Override
	public Fragment onCreatePane() {
		return new XLBLFragment();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        getAppIndexUtils().onCreate(this);
        super.onCreate(savedInstanceState);
        // The timer is created before syncPlayback, which calls start or pause on it.
        lyricsTracker = new PlaybackTimer();

        syncPlayback(getIntent(), true);

        lyricsController = new LyricsController();
        lyricsController.initialize();
    }

    @Override
	public void onStart() {
        getAppIndexUtils().onStart(this);
		super.onStart();
		visible = true;
        // Registers under EXTERNAL_NOTIFICATION_ACTIVITY and makes the timer the controller's
        // player, so lyrics follow the timer's position.
        LyricsController.register(getMasterSourceForController(), getLyricsController());
        getLyricsController().setPlayer(lyricsTracker);

        if (!fromDeeplink) {
            // The broadcast is limited to this app's package.
            Intent dismissNotificationIntent = new Intent(ScrobblerService.dismissNotificationAction);
            dismissNotificationIntent.setPackage(getPackageName());
            sendBroadcast(dismissNotificationIntent);

            FacebookLikeUtils.logGenericLyricsShowed(getApplicationContext(), 500);
            AnalyticsHelper2.trackView("view.notification.localnotification.clicked");
            AnalyticsHelper2.logMxmEvent(this, "i:view.external.scrobbler.showed");
            String appPack = null;
            if(getIntent() != null && getIntent().getStringExtra("app_package") != null) {
                appPack = getIntent().getStringExtra("app_package");
                AnalyticsHelper2.logMxmEvent(this, "i:view.external.scrobbler.showed." + appPack);
            }

            Bundle extras = new Bundle();
            // Falls back to "undefined" when the package extra is missing or empty.
            extras.putString("package", !TextUtils.isEmpty(appPack) ? appPack : "undefined");
            AnalyticsHelper2.sendFacebookEvent("i:view.external.scrobbler.showed", extras);

            /* GA: scrobbling/show_external_notification */
            AnalyticsHelper2.sendEvent("scrobbling",
                    "show_external_notification",
                    null, null);
        }

		final IntentFilter filter = new IntentFilter("external_scrobbler_event");
		receiver = new ScrobblerEventReceiver();
		registerReceiver(receiver, filter);

		// Syncing again on every start lets the timer catch up after the activity was stopped.
		syncPlayback(getIntent(), true);
	}

    @Override
	public void onStop() {
		visible= false;
        // The player is detached and the receiver unregistered before super.onStop, so no
        // broadcast moves the timer while stopped.
        getLyricsController().setPlayer((PlaybackController) null);
		unregisterReceiver(receiver);
		super.onStop();
        getAppIndexUtils().onStop(this);
	}
	
	@Override
	public void onDestroy() {
		getAppIndexUtils().release();
		if (lyricsController != null) {
            lyricsController.dispose();
            lyricsController = null;
        }
        super.onDestroy();
	}
	
	@Override
	public boolean onSearchRequested() {
		if (ViewUtils.isSearchBlocked(this)) {
			return false;
		}
		return super.onSearchRequested();
	}
	
	@Override
    public void onNewIntent(final Intent intent) {
		// The new intent's playback state is applied first. Then it becomes the activity's intent
		// and the fragment reloads its track.
		syncPlayback(intent, true);
        super.onNewIntent(intent);
        setIntent(intent);
        
        try {
        	final Fragment f = getFragment();
        	if (null != f) {
        		((XLBLFragment) f).reloadTrack();
        	}
        } catch (NullPointerException ex) {
        	// A null pointer during the reload is logged, not rethrown.
        	AppLogger.errorWithThrowable("ExternalNotificationActivity", ex.getMessage(), ex);
        }
    }

    @Override
    public LyricsController getLyricsController() {
        return lyricsController;
    }

	public PlaybackTimer getLyricsTracker() {
		return lyricsTracker;
	}
	
	@Override
	protected ActivityType getMasterSourceForController() {
		return ActivityType.EXTERNAL_NOTIFICATION_ACTIVITY;
	}
	
	/**
	 * Applies playback state to the timer. With current true and no deeplink flag, it reads live
	 * values from ScrobblerService and writes them into the intent. Otherwise it reads the
	 * intent's extras. A missing is-playing extra counts as playing, and a missing position (-1)
	 * leaves the timer unchanged.
	 */
	private void syncPlayback(final Intent intent, final boolean current) {
	    if (null == intent) {
	        return;
	    }
	    
	    try {
            // The flag comes from getIntent(), not from the intent argument.
            fromDeeplink = getIntent().getBooleanExtra("MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING", false);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
		
        // A broadcast (current false) or a deeplink launch is never live, so only the intent's
        // extras are used.
        boolean live = current && !fromDeeplink;
		final boolean isPlaying;
		if (live) {
		    isPlaying = ScrobblerService.isPlaying();
			intent.putExtra("external_scrobbler_event_is_playing", isPlaying);
		} else {
			isPlaying = intent.getBooleanExtra("external_scrobbler_event_is_playing", true);
		}
		if (isPlaying) {
		    final long position;
			if (live) {
			    position = ScrobblerService.getLastPosition();
				intent.putExtra("external_scrobbler_event_position", position);
				
				
			} else {
				position = intent.getLongExtra("external_scrobbler_event_position", -1);
			}
			// A position of -1 means unknown, so the timer is neither moved nor started.
			if (position != -1) {
			    lyricsTracker.setPosition(computeElapsedPosition(intent, position, live));
			    lyricsTracker.start();
			}
		} else {
			lyricsTracker.pause();
		}
    }
	
	/**
	 * For a live read, the service's last position timestamp is also stored in the intent. For a
	 * non-live read, the stored timestamp is used, with -1 when it is missing.
	 */
	public static long computeElapsedPosition(final Intent intent, final long startValue, final boolean live) {
		long previousTimestamp;
		if (live) {
		    previousTimestamp = ScrobblerService.getLastPositionTimestamp();
			intent.putExtra("external_scrobbler_event_timestamp", previousTimestamp);
		} else {
			previousTimestamp = intent.getLongExtra("external_scrobbler_event_timestamp", -1);
		}
		
		return adjustPosition(startValue, previousTimestamp);
	}
	
	/**
	 * Adds the time elapsed since the position was taken. Example: position 30000 taken at a
	 * timestamp 2000 ms before now gives 32000. A timestamp of -1 returns the start value
	 * unchanged.
	 */
	public static long adjustPosition(final long startValue, final long previousTimestamp) {
		final long position;
		if (previousTimestamp == -1) {
			position = startValue;
		} else {
		    final long now = System.currentTimeMillis();
			position = (now - previousTimestamp) + startValue;
		}
		
		return position;
	}

	/**
	 * The Class ScrobblerEventReceiver.
	 */
	class ScrobblerEventReceiver extends BroadcastReceiver {

		private ScrobblerEventReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Broadcasts are always synced as non-live, so their own extras drive the timer.
			syncPlayback(intent, false);
		}
	}
}
