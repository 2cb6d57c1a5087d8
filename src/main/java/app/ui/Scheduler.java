/*
 * Base for flush schedulers: the pending intent comes from a provider set by the owner, and
 * subclasses persist the scheduled time.
 */
package app.ui;

import android.app.PendingIntent;

public abstract class Scheduler {
	/**
	 * Used both as the preferences file name and as the key inside it.
	 */
	static final String KEY = "com.landalor.android.events.scheduler.android.SHARED_PREF";
	
	public interface PendingIntentProvider {
		PendingIntent getPendingIntent();
	}

	PendingIntentProvider pendingIntentProvider;

	public void setPendingIntentProvider(PendingIntentProvider pendingIntentProvider) {
		this.pendingIntentProvider = pendingIntentProvider;
	}

	PendingIntent getPendingIntent() {
    	// The provider must be set before any schedule or cancel call, because it is dereferenced
    	// here.
    	return pendingIntentProvider.getPendingIntent();
    }

    public abstract void schedule(long time);
    public abstract void cancel();
    public abstract long getScheduledTime();
}
