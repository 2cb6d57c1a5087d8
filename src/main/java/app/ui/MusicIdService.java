/*
 * Starts, cancels and pre-records music identification through the AcrCloudManager singleton, and
 * defines the action and extra strings its listeners use. Four static helpers send one action each
 * to onStartCommand. onStartCommand records the widget flag, then handleAction passes the action
 * on only when the active service has type ACRCLOUD. dispatchAction initializes the recognizer if
 * needed and runs the matching call. buildActionFilter gathers the status and result action
 * strings that receivers register for.
 */
package app.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.landalor.android.appwidget.AppWidgetFingerprint;
import com.landalor.android.model.service.MXMApiService;

public class MusicIdService extends Service {

	/**
	 * The canonical class name prefixes every action, so ACTION_ID_NOW_START becomes
	 * "app.ui.MusicIdService.ACTION_ID_NOW_START".
	 */
	private static final String	packagePrefix				= MusicIdService.class
																	.getCanonicalName();

	public static final String	ACTION_ID_NOW_START			= packagePrefix+".ACTION_ID_NOW_START";
	public static final String	ACTION_ID_NOW_CANCEL			= packagePrefix+".ACTION_ID_NOW_CANCEL";
	public static final String	ACTION_ID_PRERECORDING_START	= packagePrefix+".ACTION_ID_PRERECORDING_START";
	public static final String	ACTION_ID_PRERECORDING_STOP		= packagePrefix+".ACTION_ID_PRERECORDING_STOP";
	
	public static final String	GN_REQUEST_INTERRUPTED		= packagePrefix
																	+ ".GN_REQUEST_INTERRUPTED";
	public static final String	GN_REQUEST_START				= packagePrefix + ".GN_REQUEST_START";
	public static final String	GN_REQUEST_ERROR				= packagePrefix + ".GN_REQUEST_ERROR";
	public static final String	GN_REQUEST_PROGRESS			= packagePrefix
																	+ ".GN_REQUEST_PROGRESS";
	public static final String	GN_REQUEST_NO_RESULT			= packagePrefix
																	+ ".GN_REQUEST_NO_RESULT";
	public static final String	GN_SEARCH_LYRICS				= packagePrefix + ".GN_SEARCH_LYRICS";
	public static final String	GN_REQUEST_RESULT				= packagePrefix
																	+ ".GN_REQUEST_RESULT";
	public static final String	GN_REQUEST_RESULT_WIDGET		= packagePrefix
																	+ ".GN_REQUEST_RESULT_WIDGET";

	/**
	 * Extra keys are built from their action, so EXTRA_ERROR_CODE is GN_REQUEST_ERROR followed by
	 * ".PARAM.ERROCODE".
	 */
	public static final String	EXTRA_ERROR_CODE				= GN_REQUEST_ERROR+".PARAM.ERROCODE";
	public static final String	EXTRA_ERROR_MESSAGE			= GN_REQUEST_ERROR+".PARAM.ERRMESSAGE";

	public static final String	EXTRA_STATUS_CODE				= GN_REQUEST_PROGRESS+".PARAM.STATUS_CODE";
	public static final String	EXTRA_FROM_WIDGET				= packagePrefix + ".PARAM_EXTRA_FROM_WIDGET";

	public static final String	RECORD_INTERRUPTED			= packagePrefix + ".RECORD_INTERUPTED";
	public static final String	NO_MIC							= packagePrefix + ".NO_MIC";
	public static final String	NO_GN_CONFIG					= packagePrefix + ".NO_GN_CONFIG";
	public static final String	NO_CONNECTION					= packagePrefix + ".NO_CONNECTION";

	/*
	 * The names the music ID widget and the floating window use for the same actions and extras.
	 */
	public static final String	START							= ACTION_ID_NOW_START;
	public static final String	INTERRUPT						= ACTION_ID_NOW_CANCEL;
	public static final String	EXTRA_START_LISTENING			= EXTRA_FROM_WIDGET;
	public static final String	GN_ERROR						= NO_MIC;
	public static final String	OFFLINE_ON						= NO_CONNECTION;
	public static final String	SERVICE_NOT_SET					= NO_GN_CONFIG;
	public static final String	GN_STATUS						= GN_REQUEST_PROGRESS;
	public static final String	EXTRA_GN_STATUS					= EXTRA_STATUS_CODE;
	public static final String	ENGINE_START					= GN_REQUEST_START;
	/** Listening is reported as a GN_STATUS of LISTENING; no broadcast uses this action. */
	public static final String	ENGINE_LISTEN					= packagePrefix + ".ENGINE_LISTEN";
	/**
	 * Several aliases share one value. ENGINE_STOP and ACTION_ID_STOPPED both equal
	 * GN_REQUEST_INTERRUPTED, and GN_ERROR equals NO_MIC, so a receiver cannot tell these aliases
	 * apart by action.
	 */
	public static final String	ENGINE_STOP						= GN_REQUEST_INTERRUPTED;
	public static final String	ACTION_ID_STOPPED				= GN_REQUEST_INTERRUPTED;
	public static final String	FINGERPRINT_RESULT				= GN_SEARCH_LYRICS;
	public static final String	LYRICS_FETCHED					= GN_REQUEST_RESULT;
	public static final String	NETWORK_ERROR					= GN_REQUEST_NO_RESULT;
	public static final String	SERVER_ERROR					= GN_REQUEST_ERROR;
	public static final String	SERVER_ERROR_CODE				= EXTRA_ERROR_CODE;
	public static final String	SERVER_ERROR_DATA				= EXTRA_ERROR_MESSAGE;
	

	/**
	 * Reassigned from AcrCloudManager.getInstance() on every dispatch, not created once when the
	 * service starts.
	 */
	private AcrCloudManager recognizer;

	/**
	 * Registers eleven actions: NO_CONNECTION, NO_MIC, NO_GN_CONFIG, RECORD_INTERRUPTED, six
	 * GN_REQUEST actions and GN_SEARCH_LYRICS. GN_REQUEST_RESULT_WIDGET and ENGINE_LISTEN are not
	 * included.
	 */
	public static IntentFilter buildActionFilter() {
		final IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(NO_CONNECTION);
		mFilter.addAction(NO_MIC);
		mFilter.addAction(NO_GN_CONFIG);
		mFilter.addAction(RECORD_INTERRUPTED);
		mFilter.addAction(GN_REQUEST_START);
		mFilter.addAction(GN_REQUEST_INTERRUPTED);
		mFilter.addAction(GN_REQUEST_PROGRESS);
		mFilter.addAction(GN_REQUEST_ERROR);
		mFilter.addAction(GN_REQUEST_NO_RESULT);
		mFilter.addAction(GN_REQUEST_RESULT);
		mFilter.addAction(GN_SEARCH_LYRICS);
		return mFilter;
	}
	
	/**
	 * Each of these four helpers only sends an action to onStartCommand; the work happens in
	 * dispatchAction.
	 */
	public static void startIdNow(final Context context) {
		Intent intent = new Intent(context,MusicIdService.class);
	    intent.setAction(ACTION_ID_NOW_START);
	    context.startService(intent);
	}
	
	public static void cancelIdNow(final Context context) {
		Intent intent = new Intent(context,MusicIdService.class);
	    intent.setAction(ACTION_ID_NOW_CANCEL);
	    context.startService(intent);
	}
	
	public static void startPrerecording(final Context context) {
		Intent intent = new Intent(context,MusicIdService.class);
	    intent.setAction(ACTION_ID_PRERECORDING_START);
	    context.startService(intent);
	}
	
	public static void stopPrerecording(final Context context) {
		Intent intent = new Intent(context,MusicIdService.class);
	    intent.setAction(ACTION_ID_PRERECORDING_STOP);
	    context.startService(intent);
	}

	/**
	 * Opens MusicIdActivity only when MusicIdChooser reports no music ID intent for this context;
	 * otherwise it does nothing.
	 */
	public static void startActionCatcher(final Context context,final boolean autorecord,final boolean fromdeeplinking) {
		if(!MusicIdChooser.hasMusicIdIntent(context)) {
			context.startActivity(createActionCatcherIntent(context, autorecord, fromdeeplinking));
		}
	}
	
	public static Intent createActionCatcherIntent(final Context context,final boolean autorecord, final boolean fromdeeplinking) {
		Intent intent = new Intent(context,MusicIdActivity.class);
		intent.putExtra("com.landalor.android.lyrify.ui.fragment.autostart", autorecord);
		intent.putExtra("MXMActionCatcherActivity.EXTRA_FROM_DEEPLINKING", fromdeeplinking);
		// The click-free flag always takes the same value as the deep-linking flag.
		intent.putExtra("MXMActionCatcherActivity.EXTRA_CLICK_FREE", fromdeeplinking);
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an Activity, such as a service.
		if(!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
	
	private void handleAction(final String action,final boolean fromfloating) {
		
		if(TextUtils.isEmpty(action)) return;
		
		final MXMApiService activeService = MusicHelper.getActiveService(this);
		
		// Any action is dropped quietly unless an active service exists and its type is non-null
		// and equal to ACRCLOUD.
		if (activeService == null
				|| activeService.getServiceType() == null
				|| !activeService.getServiceType().equals(
						ServiceType.ACRCLOUD)) {
			return;
		}
		
		dispatchAction(action, activeService, fromfloating);
	}
	
	private void dispatchAction(final String action,final MXMApiService apiService,final boolean fromfloating) {
		recognizer = AcrCloudManager.getInstance();
		
		// Initialization happens lazily on the first dispatched action. The region is the
		// service's config name in upper case. A name that matches no AcrCloudRegion constant
		// makes valueOf throw IllegalArgumentException.
		if(!recognizer.isInitialized()) {
			recognizer.init(getApplicationContext(), AcrCloudRegion.valueOf(apiService.getConfigName().toUpperCase()));
		}
		
		// The floating flag is applied before every action, including cancel and both
		// pre-recording actions.
		recognizer.setFloating(fromfloating);
		
		if (ACTION_ID_NOW_START.equals(action)) {
			recognizer.start();
		}
		else if (ACTION_ID_NOW_CANCEL.equals(action)) {
			// Cancel stops recognition, then stops pre-recording, then releases the recognizer.
			recognizer.stop();
			recognizer.stopPrerecording();
			recognizer.release();
		} else if (ACTION_ID_PRERECORDING_START.equals(action)) {
			// The timeout is cast to int. Pre-recording starts only for a positive value with
			// RECORD_AUDIO granted; for example, a timeout of 0 ignores the request.
			int time = (int) apiService.getMusicIdTimeout();
			if(time > 0 
					&& PermissionsHelper.hasPermission(this, android.Manifest.permission.RECORD_AUDIO))
			{
				recognizer.startPrerecording(time);
			}
		} else if (ACTION_ID_PRERECORDING_STOP.equals(action)) {
			recognizer.stopPrerecording();
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// This is written on every non-null intent, so a later start without the extra resets
			// the static flag to false.
			AppWidgetFingerprint.interrupted = intent.getBooleanExtra(
					EXTRA_FROM_WIDGET, false);
			if (intent != null && intent.getAction() != null) {
				handleAction(intent.getAction(), intent.getBooleanExtra("com.landalor.android.lyrify.ui.fragment.from_floating", false));
			}
			
		}
		// stopSelf(startId) stops the service only if startId is the most recent start request, so
		// a newer pending command keeps it running.
		this.stopSelf(startId);
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; returning null leaves startService as the only way in.
		AppLogger.info("MusicIDService", "onBind");
		return null;
	}
}
