/*
 * Holds one ad event: its type, params, context, ad space and ad object. It also maps an event
 * name to an EventType and builds a short summary string.
 */
package app.ui;

import android.content.Context;

import java.util.Map;

/**
* Data of an ad event.
*/
public final class AdEventData {
	/**
	 * Represents the type of event which occurred.
	 */
	public final EventType event;

	/**
	 * List key-value pairs for each data field in the event.
	 */
	public final Map<String, String> params;

	final Context context;
	public final AdSpace session;
	
	public final AdObject adObject;

	public AdEventData(EventType eventType, Map<String, String> params, 
			Context context, AdSpace session, AdObject adObject) {
		this.event = eventType;
		this.params = params;
		this.context = context;
		this.session = session;
		this.adObject = adObject;
	}

	/**
	 * Scans every EventType and compares eventName; when nothing matches it returns EV_UNKNOWN
	 * rather than null.
	 */
	public static EventType findEvent(String name) {
		EventType[] list = EventType.values();
		for (EventType t : list)
			if (t.eventName.equals(name)) return t;
		return EventType.EV_UNKNOWN;
	}
	
	/**
	 * Reads through adObject.adData, so adObject and its adData must both be non-null.
	 */
	public final AdSpaceResponse getAdSpace() {
		return adObject.adData.adResponse;
	}


	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("event=" + event.toString());
		sb.append(",params=" + params);
		// The ad space name is added only when adObject reports a response, so the summary can
		// omit it.
		if(adObject.getResponse() != null)
			sb.append(",adspace=" + adObject.adData.adResponse.adSpaceName);
		return sb.toString();
	}
}
