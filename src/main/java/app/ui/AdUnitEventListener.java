package app.ui;
import com.flurry.android.ads.FlurryAdErrorType;

/**
 * Ad event listener interface. Interested parties can listen for ad event status events.
 */
public interface AdUnitEventListener {
	/**
	 * Called when an ad spot starts.
	 * @param adUnit
	 */
	void onStarted(AdUnit adUnit);

	/**
	 * Called when an ad spot finished.
	 * @param adUnit
	 */
	void onFinished(AdUnit adUnit);

	/**
	 * Called when an ad spot was loaded.
	 * @param adUnit
	 */
	void onLoaded(AdUnit adUnit);

	/**
	 * Called when an ad spot failed to load.
	 * @param adUnit
	 */
	void onFailed(AdUnit adUnit);

	/**
	 * Called when an ad spot was clicked.
	 * @param adUnit
	 */
	void onClicked(AdUnit adUnit);

	/**
	 * Called when an ad spot was closed.
	 * @param adUnit
	 */
	void onClosed(AdUnit adUnit);

	/**
	 * Called when an ad spot experienced an error.
	 * @param adUnit
	 * @param errorType ad error type
	 * @param errorCode associated error code
	 */
	void onError(AdUnit adUnit, FlurryAdErrorType errorType, int errorCode);

	/**
	 * Called when an ad spot renders ad.
	 * @param adUnit
	 */
	void onRendered(AdUnit adUnit);
}
