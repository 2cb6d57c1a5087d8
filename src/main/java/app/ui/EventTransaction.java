package app.ui;

import com.landalor.android.events.model.Event;

import java.util.List;

/**
 * Transaction of events that can be sent.
 */
public abstract class EventTransaction {

	/**
	 * The Enum SendResult.
	 */
	public enum SendResult {
		
		/** Sent successfully */
		SUCCESS, 
		
		/** Error trying to upload the Transaction */
		ERROR, 
		
		/** The transaction id was duplicated */
		DUPLICATED_TRANSACTION_ID;
	}
	
	/**
	 * A repeat of this id is reported by sendEvents as DUPLICATED_TRANSACTION_ID.
	 */
	public abstract String getTransactionId();
	
	public abstract long getTimestamp();
	
	/**
	 * The outcome is reported as a SendResult value.
	 */
	public abstract SendResult sendEvents(String pixel, List<Event> eventList);

}
