package app.ui;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdErrorType;

/**
 * Ad listener interface. 
 */
public interface AdListener {
	/**
	 * Called when this ad starts.
	 * @param adView - adView
	 */
	public void onAdStarted(FlurryAdNative adView);

	/**
	 * Called when this ad finishes.
	 * @param adView - adView
	 */
	public void onAdFinished(FlurryAdNative adView);

	/**
	 * Called when this ad is loaded.
	 * @param adView - adView
	 */
	public void onAdLoaded(FlurryAdNative adView);

	/**
	 * Called when this ad fails to load.
	 * @param adView - adView
	 */
	public void onAdFailed(FlurryAdNative adView);

	/**
	 * Called when this ad is clicked.
	 * @param adView - adView
	 */
	public void onAdClicked(FlurryAdNative adView);

	/**
	 * Called when this ad encounters an error.
	 * @param adView - adView
	 */
	public void onAdError(FlurryAdNative adView, FlurryAdErrorType errorType, int errorCode);

	/**
	 * Called when this ad is closed.
	 * @param adView - adView
	 */
	public void onAdClosed(FlurryAdNative adView);

	/**
	 * Called when this ad is rendered to screen.
	 * @param adView - adView
	 */
	public void onAdRendered(FlurryAdNative adView);

	/**
	 * Called when this ad is expanded.
	 * @param adView - adView
	 */
	public void onAdExpanded(FlurryAdNative adView);
}
