/*
 * Runs event storage and flushing on the IntentService worker thread, which handles intents one at
 * a time, so a store and the flush that follows it never overlap another flush. The static helpers
 * build and start the two intents. onHandleIntent passes each intent on to the EventsManager
 * singleton.
 */
package app.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.landalor.android.events.model.Event;

public class EventsIntentService extends IntentService {
	
	private static final String EVENTS_SERVICE_ACTION_POST_EVENT = "com.landalor.android.events.EventsManagerIntentService.ACTION_POST_EVENT";
	private static final String EVENTS_SERVICE_EXTRA_EVENT = "com.landalor.android.events.EventsManagerIntentService.EXTRA_EVENT";
	private static final String EVENTS_SERVICE_ACTION_FLUSH = "com.landalor.android.events.EventsManagerIntentService.ACTION_FLUSH";
	private static final String EVENTS_SERVICE_EXTRA_FORCED = "com.landalor.android.events.EventsManagerIntentService.EXTRA_FORCED";
	
	/**
	 * EventsManager also wraps this intent, with force true, in the alarm's PendingIntent.
	 */
	public static Intent createFlushIntent(Context context, boolean force){
		if(context == null) return null;
		
		Intent intent = new Intent(context, EventsIntentService.class);
		intent.setAction(EVENTS_SERVICE_ACTION_FLUSH);
		intent.putExtra(EVENTS_SERVICE_EXTRA_FORCED, force);
		return intent;
	}
	
	public static void sendFlush(Context context, boolean force){
		if(context == null) return;
			
		Intent intent = createFlushIntent(context, force);
		if(intent == null) return;

		try {
			// startService can throw, for example when the app may not start services from the
			// background; the exception is printed and the call returns.
			context.startService(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void sendEvent(Context context, Event event) {
		if(context == null || event == null) return;
		
		Intent intent = new Intent(context, EventsIntentService.class);
		intent.setAction(EVENTS_SERVICE_ACTION_POST_EVENT);
		intent.putExtra(EVENTS_SERVICE_EXTRA_EVENT, event);

		try {
			context.startService(intent);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public EventsIntentService() {
		super("com.landalor.android.events.EventsManagerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		EventsManager events = EventsManager.getInstance();
		// Intents that arrive before EventsManager.initialize are dropped.
		if(events == null || intent == null) return;
		
		String action = intent.getAction();
		if(TextUtils.isEmpty(action)) return;
		
		switch (action){
			case EVENTS_SERVICE_ACTION_POST_EVENT:
				final Bundle bundle = intent.getExtras();
				Event event = bundle.getParcelable(EVENTS_SERVICE_EXTRA_EVENT);
				if(event != null) {
					// The creation time is stamped when the worker handles the intent, using the
					// sender's clock, not when postEvent was called.
					event.createdAt = EventsManager.getCurrentTimestamp();
					events.storeEvent(event);
					// A non-forced flush sends only when a retry block is pending or at least
					// batchSize events are stored; otherwise it just schedules a delayed flush.
					events.flushEvents(false);
				}
				break;

			case EVENTS_SERVICE_ACTION_FLUSH:
				boolean force = intent.getBooleanExtra(EVENTS_SERVICE_EXTRA_FORCED, false);
				events.flushEvents(force);
				break;

			default:
				break;
		}
	}
}
