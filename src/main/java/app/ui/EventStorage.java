/*
 * Contract for the event queue store: events are saved ungrouped, loaded in blocks, tagged with a
 * transaction id, retried, and finally deleted by block.
 */
package app.ui;

import com.landalor.android.events.model.Event;

import java.util.List;

public  abstract class EventStorage {
	
	final EventsConfig config;
	EventStorage(EventsConfig config){
		this.config = config;
	}
    public abstract void storeEvent(Event event);
    /**
     * Fills the given list and returns the block's id, or -1 when the loaded events are not yet in
     * a block.
     */
    public abstract long loadEvents(List<Event> events);
    public abstract void incrementRetries(List<Event> events);
    public abstract void commitTransaction(List<Event> events, long transactionId);
    public abstract void deleteBlock(long transactionId);
    public abstract long countTransactionEvents();
    public abstract long countAllEvents();
}
