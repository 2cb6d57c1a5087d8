/*
 * Refreshes one track's model, either on the caller's thread or on the service's worker thread.
 * refreshTrack returns TrackService.getModelTrack directly for a local refresh. For a remote
 * refresh, it packs its arguments into an ACTION_REFRESH_TRACK Intent, starts the service and
 * returns null. onHandleIntent unpacks those extras and calls getModelTrack with the same
 * arguments. It then broadcasts RESULT_REFRESH_TRACK with the track only when the lyrics were
 * updated after the turkey's timestamp.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.service.TrackService;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

public class RefreshService extends IntentService {

    // ================================================================================
    // PUBLIC HELPER METHODS
    // ================================================================================

    public static ModelTrack refreshTrack(final Context context, final long id, long autoincrementId,
	    final TrackEntry trackEntry, final boolean replace, final MXMTurkey turkey,
	    final RefreshReason type, final String context_, final boolean remote) {

	if (context == null)
	    return null;

	/* ---- LOCAL REFRESH ---- */
	if (remote == false) {
	    // The local path calls getModelTrack on the calling thread and returns its result; both
	    // paths pass true as the fifth argument.
	    return TrackService.getModelTrack(context, id, autoincrementId, trackEntry, true,
		    replace, context_, turkey);
	}

	/* ---- REMOTE REFRESH ---- */
	try {
	    final Intent intent = new Intent(context, RefreshService.class);
	    intent.setAction("RefreshService.ACTION_REFRESH_TRACK");
	    intent.putExtra("MXMCoreTrack.PARAM_NAME_ID", id);
	    intent.putExtra("RefreshService.EXTRA_TRACK_ENTRY", trackEntry);
	    intent.putExtra("MXMTurkey.EXTRA_OBJECT", turkey);
	    intent.putExtra("RefreshService.EXTRA_REFRESH_TYPE", type);
	    intent.putExtra("RefreshService.EXTRA_REFRESH_CONTEXT", context_);
	    intent.putExtra("RefreshService.EXTRA_AUTO_INCREMENT_ID", autoincrementId);
	    // The replace flag travels under this key and is read back under the same key in
	    // onHandleIntent.
	    intent.putExtra("RefreshServiceEXTRA_REQUEST_ARTIST", replace);
	    context.startService(intent);
	} catch (final Exception e) {
	    e.printStackTrace();
	    ScrobbleLogger.logException(e);
	}
	return null;
    }


    // ================================================================================
    // LIFECYCLE
    // ================================================================================

    public RefreshService() {
	// Both constructors give the worker thread the name "RefreshService".
	this("RefreshService");
    }

    public RefreshService(String name) {
	super("RefreshService");

    }


    // ================================================================================
    // CALLBACKS
    // ================================================================================

    @Override
    protected void onHandleIntent(final Intent intent) {
	if (intent == null || TextUtils.isEmpty(intent.getAction()))
	    return;

	if ("RefreshService.ACTION_REFRESH_TRACK".equals(intent.getAction())) {
	    final MXMTurkey turkey = intent.getParcelableExtra("MXMTurkey.EXTRA_OBJECT");
	    // Missing id extras default to -1 and are still passed on to getModelTrack.
	    final long id = intent.getLongExtra("MXMCoreTrack.PARAM_NAME_ID", -1);
	    final String context = intent.getStringExtra("RefreshService.EXTRA_REFRESH_CONTEXT");
	    final TrackEntry entry = intent.getParcelableExtra("RefreshService.EXTRA_TRACK_ENTRY");
	    final long autoincrement = intent.getLongExtra("RefreshService.EXTRA_AUTO_INCREMENT_ID", -1);
	    final boolean replace = intent.getBooleanExtra("RefreshServiceEXTRA_REQUEST_ARTIST", false);
	    final ModelTrack track = TrackService.getModelTrack(RefreshService.this, id,
		    autoincrement, entry, true, replace, context, turkey);
	    // Without a turkey there is no timestamp to compare, so nothing is broadcast; a null track
	    // also stops here.
	    if ((turkey == null) || (track == null))
		return;

	    try {
		// A broadcast is sent only if lyrics exist and were updated strictly after the request
		// timestamp. For example, timestamp 1000 with lyrics updated at 1500 sends the track,
		// while an update at 1000 does not.
		if ((track.getLyrics() == null)
			|| (turkey.getTimestamp() >= track.getLyrics().getUpdatedTimeMillis()))
		    return;

		final Intent result = new Intent("RefreshService.RESULT_REFRESH_TRACK");
		result.putExtra("ModelTrackParam", track);
		// Limits the result to receivers in this app's package.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	    }
	    catch (Exception e) {
		// An exception from the lyrics or timestamp checks is logged, and no result is sent.
		AppLogger.errorWithThrowable("RefreshService", "RefreshService RESULT_REFRESH_TRACK", e);
	    }
	}
    }
}
