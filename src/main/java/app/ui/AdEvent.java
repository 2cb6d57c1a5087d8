/*
 * Event object pairing AdEventData with an int status, under a fixed event name.
 */
package app.ui;

public final class AdEvent extends BaseEvent {
	
	public AdEventData eventData;
	public int status;

	public AdEvent() {
		super("com.flurry.android.impl.ads.AdEvent");
	}

}
