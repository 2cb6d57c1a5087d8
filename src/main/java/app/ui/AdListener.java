package app.ui;

/**
 * Ad listener interface. 
 */
public interface AdListener {
	/**
	 * Called when this ad starts.
	 * @param adView - adView
	 */
	public void onAdStarted(BannerView adView);

	/**
	 * Called when this ad finishes.
	 * @param adView - adView
	 */
	public void onAdFinished(BannerView adView);

	/**
	 * Called when this ad is loaded.
	 * @param adView - adView
	 */
	public void onAdLoaded(BannerView adView);

	/**
	 * Called when this ad fails to load.
	 * @param adView - adView
	 */
	public void onAdFailed(BannerView adView);

	/**
	 * Called when this ad is clicked.
	 * @param adView - adView
	 */
	public void onAdClicked(BannerView adView);

	/**
	 * Called when this ad encounters an error.
	 * @param adView - adView
	 */
	public void onAdError(BannerView adView, AdErrorType errorType, int errorCode);

	/**
	 * Called when this ad is closed.
	 * @param adView - adView
	 */
	public void onAdClosed(BannerView adView);

	/**
	 * Called when this ad is rendered to screen.
	 * @param adView - adView
	 */
	public void onAdRendered(BannerView adView);

	/**
	 * Called when this ad is expanded.
	 * @param adView - adView
	 */
	public void onAdExpanded(BannerView adView);
}
