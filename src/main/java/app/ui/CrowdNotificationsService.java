/*
 * Fetches the unread crowd notification count or marks notifications read through the API client
 * on the IntentService worker thread, then answers by broadcast. The two static helpers start the
 * service with one of two action strings. onHandleIntent makes the matching call and broadcasts an
 * Intent whose action equals the request's, limited to this app's package.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landalor.android.model.MXMTurkey;

public class CrowdNotificationsService extends IntentService {

    /**
     * Queues the count request. The answer arrives later as a broadcast with this same action
     * string, so receivers filter on it.
     */
    public static void requestUnreadCount(Context context) {
	final Intent intent = new Intent(context, CrowdNotificationsService.class);
	intent.setAction("MXMCrowdNotificationsService.ACTION_GET_UNREAD_NOTIFICATIONS_COUNT");
	context.startService(intent);
    }

    public static void setNotificationsRead(Context context) {
	if (context == null)
	    return;

	final Intent intent = new Intent(context, CrowdNotificationsService.class);
	intent.setAction("MXMCrowdNotificationsService.ACTION_SET_NOTIFICATION_READ");
	context.startService(intent);
    }

    public CrowdNotificationsService() {
	super("");
    }

    @Override
    protected void onHandleIntent(final Intent i) {

	/* ---- CHECK ARGUMENTS ---- */
	if (i == null)
	    return;
	final String action = i.getAction();
	if (TextUtils.isEmpty(action))
	    return;
	// The reply reuses the request action so a receiver can tell which request it answers. An
	// unrecognized action skips both cases and still broadcasts with no extras.
	final Intent in = new Intent(i.getAction());

	/* ---- EXECUTE ACTION ---- */
	switch (action) {
	    case "MXMCrowdNotificationsService.ACTION_GET_UNREAD_NOTIFICATIONS_COUNT": {

		// The call runs synchronously on the worker thread, so the handler is complete before its
		// values are read.
		final CrowdNotificationHandler handler = MxmApplication.getApiClient()
			.getNotifications(CrowdNotificationsService.this, 0, 1,
				new MXMTurkey(RequestPriority.BACKGROUND));
		// Only the unread count depends on success. The list and status code are added either way,
		// so receivers should check the status code first.
		if (handler.getStatusCode().isSuccess()) {
		    in.putExtra("MXMCrowdNotificationsServiceEXTRA_UNREAD_NOTIFICATIONS_COUNT",
			    handler.getUnreadCount());
		}
		in.putExtra("MXMCrowdNotificationsServiceEXTRA_NOTIFICATIONS", handler.getList());
		in.putExtra("MXMCrowdNotificationsServiceEXTRA_STATUS_CODE", handler.getStatusCodeValue());
		break;
	    }

	    case "MXMCrowdNotificationsService.ACTION_SET_NOTIFICATION_READ": {
		in.putExtra("MXMCrowdNotificationsServiceEXTRA_STATUS_CODE",
			MxmApplication.getApiClient().markNotificationsRead(
				CrowdNotificationsService.this, new MXMTurkey(RequestPriority.BACKGROUND))
				.getStatusCodeValue());
		break;
	    }
	}

	// Limiting the broadcast to this package keeps other apps from receiving it.
	in.setPackage(getPackageName());
	sendBroadcast(in);
    }
}
