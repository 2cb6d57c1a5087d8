/*
 * Event reporting an ad space's move into one lifecycle State, along with an error code.
 */
package app.ui;

public final class AdStateEvent extends BaseEvent {

	/**
	 * The various states an adspace may transition too.
	 */
	public enum State {
		// Ad lifecycle
		kOnFetched,
		kOnFetchFailed,
		kOnRendered,
		kOnRenderFailed,
		kOnOpen,
		kOnClose,
		kOnAppExit,
		kOnClicked,
		kOnClickFailed,
		kOnImpressionLogged,
		kOnVideoCompleted,
		kOnExpanded,
		kOnCollapsed
	}

	/**
	 * Starts at kUnknown, so result has a value even when no outcome is set.
	 */
	public AdErrorCode result = AdErrorCode.kUnknown;
	public State state;
	public AdSpace adSpace;

	public AdStateEvent() {
		super("com.flurry.android.impl.ads.AdStateEvent");
	}
}
