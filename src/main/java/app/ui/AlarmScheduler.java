/*
 * Schedules the deferred flush with the platform alarm service and records the pending time in the
 * shared key-value store under Scheduler.KEY, so EventsManager can compare new requests against
 * it. The context is held weakly; once it is collected, schedule and cancel do nothing and
 * getScheduledTime returns -1. The stored value is -1 whenever no flush is pending.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.lang.ref.WeakReference;

public class AlarmScheduler extends Scheduler {
	
	private WeakReference<Context> contextRef;
	private AlarmManager alarmManager;
	
	public AlarmScheduler(Context context) {
		this.contextRef = new WeakReference<>(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void schedule(long time) {
			Context context = contextRef == null ? null:contextRef.get();
			if(context == null || alarmManager == null) return;
			
		    try {
		    	PendingIntent pendingIntent = getPendingIntent();
				if(pendingIntent == null) return;
				
		        // Cancelling first drops any earlier alarm and resets the stored time to -1, so at
		        // most one flush alarm is pending.
		        cancel();
		        // A time that has already passed fires the pending intent at once instead of
		        // setting an alarm. For example, time = now - 5 ms sends the forced flush intent
		        // immediately and leaves -1 stored.
		        if(time > System.currentTimeMillis()) {
		        	saveScheduledTime(time);
		            alarmManager.set(AlarmManager.RTC, time, pendingIntent);
		        }else pendingIntent.send();
		    }catch (Exception e) {
				e.printStackTrace();
			}
    }

    @Override
    public long getScheduledTime() {
    	Context context = contextRef == null ? null:contextRef.get();
		if(context == null || alarmManager == null) return -1;
    	
    	KeyValueStore store = EventsManager.getStore(Scheduler.KEY);
    	long time = store == null ?-1:store.get(context, Scheduler.KEY, -1);
    	// A stored time already in the past means the alarm has fired or was missed, so it counts
    	// as nothing pending: the value is reset to -1 and -1 is returned. The -1 sentinel itself
    	// also takes this path.
    	if(time < System.currentTimeMillis()) { 
    		clearStoredTime();
    		return -1;
    	}
    	return time;
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void cancel() {
    	Context context = contextRef == null ? null:contextRef.get();
		if(context == null || alarmManager == null) return;
    	
    	PendingIntent pendingIntent = getPendingIntent();
		if(pendingIntent == null) return;
		
        alarmManager.cancel(pendingIntent);
        clearStoredTime();
    }
    
    @SuppressLint("ApplySharedPref")
    private void clearStoredTime(){
    	Context context = contextRef == null ? null:contextRef.get();
		if(context == null) return;
		
		KeyValueStore store = EventsManager.getStore(Scheduler.KEY);
		if(store == null) return;

		store.put(context, Scheduler.KEY, -1);
    }
    
    @SuppressLint("ApplySharedPref")
    private void saveScheduledTime(long time){
    	Context context = contextRef == null ? null:contextRef.get();
		if(context == null) return;
		
		KeyValueStore store = EventsManager.getStore(Scheduler.KEY);
		if(store == null) return;

		store.put(context, Scheduler.KEY, time);
    }


}
