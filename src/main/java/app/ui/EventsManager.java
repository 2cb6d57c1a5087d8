/*
 * Singleton that drives the event queue. postEvent and flush only check that events are enabled
 * and hand an intent to EventsIntentService, whose worker calls back into storeEvent and
 * flushEvents. flushEvents reads the SQLite storage, tags a batch with a transaction id and sends
 * it through EventTransaction. Depending on the result, it deletes the block, retries it with
 * backoff, or schedules a later flush through AlarmScheduler. The single KeyValueStore is shared
 * by every getStore caller.
 */
package app.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.landalor.android.events.model.Event;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EventsManager {
	
	// singleton instance	
	private static EventsManager instance;

	private WeakReference<Context> contextRef;

	// utility
	private final EventTransaction sender;
	private final KeyValueStore store;
	private final EventsConfig config;
	private final  EventStorage storage;
	private final  Scheduler scheduler;

	/**
	 * Only the first call creates the instance; later calls are ignored, even with a different
	 * sender or config.
	 */
	public static void initialize(Context context, EventTransaction sender, EventsConfig config){
		if (instance == null) {
			instance = new EventsManager(context, sender, config);
		}
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	public static void postEvent(String name, Map<String, String> extras){
		if(instance == null){
			Log.w("EventsManager", "ERROR: called \"postEvent()\" with EventsManager not initialized");
			return;
		}

		if(instance.config == null || !instance.config.enabled) return; 
		
		Event event = new Event();
		event.name = name;
		event.extras = extras;
		event.retries = 0;
		// -1 marks an event that belongs to no block yet, matching the column default in the
		// events table.
		event.transactionId = -1;

		EventsIntentService.sendEvent(instance.contextRef.get(), event);
	}
	
	public static void flush(boolean force){
		if(instance == null){
			Log.w("EventsManager", "ERROR: called \"flush()\" with EventsManager not initialized");
			return;
		}

		if(instance.config == null || !instance.config.enabled) return;

		EventsIntentService.sendFlush(instance.contextRef.get(), force);
	}

	/**
	 * Re-points the single shared store at the given file name before returning it, so a reference
	 * fetched earlier now uses this name too.
	 */
	public static KeyValueStore getStore(String preferences) {
		if(instance == null) return null;

		instance.store.setPreferencesName(preferences);
		return instance.store;
	}

	static long getCurrentTimestamp() {
		if(instance == null) return -1;
		return instance.sender.getTimestamp();
	}

	static EventsManager getInstance() {
		return instance;
	}
	
	/**
	 * Concatenates the current time in milliseconds with the sender's id string, hashes it with
	 * SHA-1, and reads the first 8 digest bytes as a big-endian long, flipping the sign if it is
	 * negative. If SHA-1 is unavailable, it returns a random long instead.
	 */
	private static long generateTransactionId(String installationID) {
        String hashedTrackingId = System.currentTimeMillis() + installationID;
        try {
            byte[] digestBytes = MessageDigest.getInstance("SHA-1").digest(hashedTrackingId.getBytes());
            long transactionID = ByteBuffer.wrap(digestBytes).getLong();
            return transactionID < 0? transactionID*-1 : transactionID;
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new SecureRandom().nextLong();
        }
    }
	
	/**
	 * Returns a delay in seconds that doubles per retry. With base 10, powerIndex 1 gives 10, 2
	 * gives 20 and 3 gives 40, while powerIndex 0 gives 1.
	 */
	private static long computeBackoff(long base, int powerIndex) {
        return powerIndex == 0? 1 : (int) Math.pow(2, powerIndex - 1) * base;
    }
    
    private static boolean isOnline(Context context)
    {
    	// Without a context, connectivity cannot be checked, so it counts as online and the send
    	// is attempted.
    	if(context == null) return true;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo(): null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	private static void logDebug(String message) {
		if(instance == null) return;
		if(instance.config == null || !instance.config.debugLogging) return;
		
		Log.i("EventsManager", message);        
    }
	
	// singleton creation
	private EventsManager(Context context, EventTransaction sender, EventsConfig config){
		this(context, sender, null, config);
	}
	
	private EventsManager(Context context, EventTransaction sender, KeyValueStore store, EventsConfig config){
		context = context.getApplicationContext();
		this.contextRef = new WeakReference<>(context);

		this.sender = sender;

		this.store = store == null ? new PrefsStorage(null) : store;

		this.config = config == null ? new EventsConfig() : config;

		this.storage = new SqliteEventStorage(context, this.config);

		this.scheduler = new AlarmScheduler(context);
		// Wired in here because AlarmScheduler dereferences the provider on every schedule and
		// cancel.
		this.scheduler.setPendingIntentProvider(new ServicePendingIntentProvider());
	}

	class ServicePendingIntentProvider implements Scheduler.PendingIntentProvider {
		@Override
		public PendingIntent getPendingIntent() {
			Context context = contextRef == null ? null:contextRef.get();
			if(context == null) return null;

			Intent intent = EventsIntentService.createFlushIntent(context, true);
			if(intent == null) return null;

			// A fixed request code with FLAG_UPDATE_CURRENT yields an equal PendingIntent each
			// time, which lets AlarmManager.cancel match an alarm set earlier.
			return PendingIntent.getService(context, 569, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
	}

	void flushEvents(boolean force) {
		Context context = contextRef == null ? null:contextRef.get();
		if(context == null) return;
		
		if(config.debugLogging){
			logDebug("FLUSH --------------------------------------------");
			logDebug("      STORAGE STATUS - #events: "+ storage.countAllEvents() + " - #transactionId: " + storage.countTransactionEvents());
		}
		// do nothing if offline
		if(!isOnline(context)){
			logDebug("OFFLINE: do nothing");
			return;
		}
		// flush only if some event stored
		if(storage.countTransactionEvents() <= 0) {
			long count = storage.countAllEvents();
			if(count == 0) {
				// if there are no more events remove flush scheduling
				logDebug("      CANCEL SCHEDULED jobs");
				scheduler.cancel();
				return;
			}else if(count > 0 && count < config.batchSize && !force){
				// not in background flush event
				scheduleFlush(System.currentTimeMillis() + config.flushDelay);
				return;
			}
		}

		List<Event> events = new ArrayList<>();

		// A pending block is always resent before new events are grouped.
		long transactionId = storage.loadEvents(events);
		if(events.size() == 0) return;

		//increment retries
		if(transactionId != -1){
			storage.incrementRetries(events);
		}else{
		//  Commit transactionId to each message
			transactionId = generateTransactionId(sender.getTransactionId());
			for(Event event : events){
				event.transactionId = transactionId;
			}
			// set the transactionId to the current block of logs
			storage.commitTransaction(events, transactionId);
		}
		
		logDebug("      SENDING  " + events.size() + " events");
		
		// send to server
		EventTransaction.SendResult result = sender.sendEvents(Long.toString(transactionId), events);
	    switch (result){
		case SUCCESS:
			if(config.debugLogging) {
				int i = 0;
				for(Event event : events){
					logDebug("      " + (i++) + ") SENT: " + event.toString());
				}
			}
			// remove sent logs
			storage.deleteBlock(transactionId);
			// simply flush for old logs
			flushEvents(true);
		  	break;
		  case DUPLICATED_TRANSACTION_ID:
		  	logDebug("      DUPLICATED_TRANSACTION_ID");
			// remove sent logs
			storage.deleteBlock(transactionId);
			// flush for old logs
			flushEvents(true);
		  	break;
		  case ERROR:
			// check retries
			if(storage.countTransactionEvents() > 0){
				long delay = computeBackoff(config.retryBaseDelay, events.get(0).retries);
				logDebug("      ERROR - retry in " + delay + " seconds");
				scheduleFlush(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay));
			}else{
				// check remaining stored events
				long count = storage.countAllEvents();
				if(count > 0) {
					logDebug("      ERROR - max retry count reached - schedule flush for new events");
					// flush with a delay to avoid loop
					scheduleFlush(System.currentTimeMillis() + config.flushDelay);
				}else logDebug("      ERROR - max retry count reached");
			}
		  	break;
		  default:
		  	break;
		}
	}
	
	void storeEvent(Event event){
		logDebug("STORE: "+event.toString());
		storage.storeEvent(event);
	}
	
	private void scheduleFlush(long when) {
		// Keeps the earliest pending flush: it replaces the stored one only if none is stored or
		// the stored one is later. For example, a flush stored at now+30 s is moved to now+10 s by
		// a 10 s backoff, while a later request is ignored.
		if(scheduler.getScheduledTime() < 0 || scheduler.getScheduledTime() > when) {
            logDebug("SCHEDULE flush at " + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(when)));
			scheduler.schedule(when);
        }
    }
}
